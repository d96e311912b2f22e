package nl.ralbelia.protrxmeldkamer.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

import nl.ralbelia.protrxmeldkamer.dienst.Console

/** Praat zolang de knop ingedrukt blijft. */
internal class PttDruk(private val kanaalId: Int?) : suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(scope: PressGestureScope, offset: Offset) {
        Console.pttStart(kanaalId)
        // On a cancelled press this returns false rather than throwing, so pttStop still runs.
        scope.tryAwaitRelease()
        Console.pttStop()
    }
}
