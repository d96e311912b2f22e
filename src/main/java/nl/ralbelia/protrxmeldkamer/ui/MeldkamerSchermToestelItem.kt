package nl.ralbelia.protrxmeldkamer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import nl.ralbelia.protrxmeldkamer.dienst.Toestand
import nl.ralbelia.protrxmeldkamer.dienst.Toestel

/**
 * Renders the Toestel row at [index]. It is flagged when its id is in toestand.nood or is
 * toestand.gekozenToestel.
 */
internal class MeldkamerSchermToestelItem(
    private val items: List<Toestel>,
    private val toestand: Toestand,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val toestel = items[index]
        val nood = toestel.id in toestand.nood
        val gekozen = toestand.gekozenToestel == toestel.id
        LidRij(toestel, nood, gekozen)
    }
}
