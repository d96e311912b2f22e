package nl.ralbelia.protrxmeldkamer.ui

import androidx.compose.runtime.MutableState

import nl.ralbelia.protrxmeldkamer.dienst.Kanaal

/** Kiest het kanaal waarvan de leden getoond worden. */
internal class KanaalKlik(
    private val kanaal: Kanaal,
    private val gekozenKanaal: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        gekozenKanaal.value = kanaal.id
    }
}
