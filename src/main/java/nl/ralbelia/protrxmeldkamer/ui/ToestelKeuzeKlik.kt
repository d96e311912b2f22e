package nl.ralbelia.protrxmeldkamer.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

import nl.ralbelia.protrxmeldkamer.dienst.Toestel

internal class ToestelKeuzeKlik(
    private val aan: Boolean,
    private val gekozen: SnapshotStateList<Int>,
    private val toe: Toestel
) :
    () -> Unit {
    /**
     * When aan is true, removes one occurrence of the id; otherwise appends it, even if already
     * present.
     */
    override fun invoke() {
        toe.id.let { nr ->
            if (aan) gekozen.remove(nr) else gekozen.add(nr)
        }
    }
}
