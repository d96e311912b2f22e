package nl.ralbelia.protrxmeldkamer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import nl.ralbelia.protrxmeldkamer.dienst.Toestand
import nl.ralbelia.protrxmeldkamer.dienst.Toestel

/**
 * Renders the Toestel row at index p2. It is flagged when its id is in toestand.nood or is
 * toestand.gekozenToestel.
 */
internal class MeldkamerSchermToestelItem(
    private val items: List<Toestel>,
    private val toestand: Toestand,
) {
    @Composable
    operator fun invoke(p1: LazyItemScope, p2: Int) {
        val it = items[p2]
        val nood = it.id in toestand.nood
        val gekozen = toestand.gekozenToestel == it.id
        LidRij(it, nood, gekozen)
    }
}
