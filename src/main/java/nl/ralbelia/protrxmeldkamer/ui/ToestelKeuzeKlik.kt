/*
 * Each call adds this Toestel's id to the shared gekozen list, or removes it if aan was true at
 * construction.
 */
package nl.ralbelia.protrxmeldkamer.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

import nl.ralbelia.protrxmeldkamer.dienst.Toestel

internal class ToestelKeuzeKlik(
    private val aan: Boolean,
    private val gekozen: SnapshotStateList<Int>,
    private val toestel: Toestel
) :
    () -> Unit {
    override fun invoke() {
        if (aan) gekozen.remove(toestel.id) else gekozen.add(toestel.id)
    }
}
