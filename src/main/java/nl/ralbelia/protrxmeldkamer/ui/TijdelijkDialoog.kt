package nl.ralbelia.protrxmeldkamer.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import nl.ralbelia.protrxmeldkamer.dienst.Console
import nl.ralbelia.protrxmeldkamer.dienst.Toestel

/** Tijdelijk kanaal: naam en de portofoons om toe te voegen. */
@Composable
internal fun TijdelijkDialoog(toestellen: List<Toestel>, sluit: () -> Unit) {
    var naam by remember { mutableStateOf("") }
    val gekozen = remember { mutableStateListOf<Int>() }
    val rij = remember(toestellen) { toestelItem(toestellen, gekozen) }
    AlertDialog(
        onDismissRequest = sluit,
        containerColor = Kleur.panel,
        title = { Text("Tijdelijk kanaal", color = Kleur.ink) },
        text = {
            Column {
                OutlinedTextField(naam, { naam = it }, label = { Text("Naam") }, singleLine = true)
                LazyColumn(Modifier.heightIn(max = 240.dp)) {
                    items(
                        toestellen.size,
                        key = TijdelijkDialoogSleutel({ (it as Toestel).id }, toestellen),
                        contentType = TijdelijkDialoogInhoudType(TijdelijkDialoogGeenType, toestellen),
                    ) { i -> rij(this, i) }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { Console.tijdelijk(naam.trim(), gekozen.toList()); sluit() },
                enabled = naam.isNotBlank() && gekozen.isNotEmpty(),
                content = `ComposableSingletons$MeldkamerSchermKt`.aanmaken,
            )
        },
        dismissButton = { TextButton(onClick = sluit, content = `ComposableSingletons$MeldkamerSchermKt`.annuleer) },
    )
}
