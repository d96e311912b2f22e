package nl.ralbelia.protrxmeldkamer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import nl.ralbelia.protrxmeldkamer.dienst.Console
import nl.ralbelia.protrxmeldkamer.dienst.Kanaal
import nl.ralbelia.protrxmeldkamer.dienst.Toestand

/**
 * Renders the Kanaal row at [index]. The click handler is remembered per Kanaal, so recomposition
 * reuses it.
 */
internal class MeldkamerSchermKanaalItem(
    private val items: List<Kanaal>,
    private val toestand: Toestand,
    private val gekozenKanaal: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val kanaal = items[index]
        // Counts only online Toestel entries whose kanaalId matches this Kanaal.
        val totaal = toestand.toestellen.count { lid -> lid.online && lid.kanaalId == kanaal.id }
        val spreker = toestand.sprekerPerKanaal[kanaal.id]
        val beluister = kanaal.id in Console.beluisterd
        val spreekHier = Console.spreekKanaal == kanaal.id
        val gekozen = gekozenKanaal.value == kanaal.id
        // Keyed on kanaal, so a different Kanaal at this index gets a new KanaalKlik.
        val klik = remember(kanaal) { KanaalKlik(kanaal, gekozenKanaal) }
        KanaalRij(kanaal, totaal, spreker, beluister, spreekHier, gekozen, klik)
    }
}
