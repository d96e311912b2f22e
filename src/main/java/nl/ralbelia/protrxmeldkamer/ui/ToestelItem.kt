package nl.ralbelia.protrxmeldkamer.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import nl.ralbelia.protrxmeldkamer.dienst.Toestel

// Row content for the device list: a checkbox that toggles the device id in the selection.
internal fun toestelItem(
    items: List<Toestel>,
    gekozen: SnapshotStateList<Int>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val t = items[index]
    val sel = gekozen.contains(t.id)
    // The toggle acts on sel as read during composition, so remember is keyed on sel and t
    // to rebuild the click when either changes. Reading gekozen in composition makes the
    // row recompose when the list changes.
    val onClick: () -> Unit = remember(sel, t) { ToestelKeuzeKlik(sel, gekozen, t) }
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon and tint both follow sel, so checked and unchecked rows differ in shape and colour.
        Icon(
            if (sel) Icons.Filled.CheckBox else Icons.Filled.CheckBoxOutlineBlank,
            null,
            Modifier.size(20.dp),
            tint = if (sel) Kleur.blue else Kleur.faint,
        )
        Spacer(Modifier.width(8.dp))
        // An empty naam falls back to radioId, so unnamed devices still show a label.
        Text(t.naam.ifEmpty { t.radioId }, color = Kleur.ink, fontSize = 14.sp)
    }
}
