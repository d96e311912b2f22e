package nl.ralbelia.protrxmeldkamer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import nl.ralbelia.protrxmeldkamer.dienst.Console
import nl.ralbelia.protrxmeldkamer.dienst.Kanaal
import nl.ralbelia.protrxmeldkamer.dienst.Toestand

/**
 * Renders the Kanaal row at index p2. The click handler is remembered per Kanaal, so recomposition
 * reuses it.
 */
internal class MeldkamerSchermKanaalItem(
    private val items: List<Kanaal>,
    private val toestand: Toestand,
    private val gekozenKanaal: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(p1: LazyItemScope, p2: Int) {
        val it = items[p2]
        // Counts only online Toestel entries whose kanaalId matches this Kanaal.
        val totaal = toestand.toestellen.count { lid -> lid.online && lid.kanaalId == it.id }
        val spreker = toestand.sprekerPerKanaal[it.id]
        val beluister = it.id in Console.beluisterd
        val spreekHier = Console.spreekKanaal == it.id
        val gekozen = gekozenKanaal.value == it.id
        // Keyed on it, so a different Kanaal at this index gets a new KanaalKlik.
        val klik = remember(it) { KanaalKlik(it, gekozenKanaal) }
        KanaalRij(it, totaal, spreker, beluister, spreekHier, gekozen, klik)
    }
}
