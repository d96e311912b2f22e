package nl.ralbelia.protrxmeldkamer.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

import nl.ralbelia.protrxmeldkamer.dienst.Console

/** Praat zolang de knop ingedrukt blijft. */
internal class PttDruk(private val kanaalId: Int?) : suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(scope: PressGestureScope, offset: Offset) {
        Console.pttStart(kanaalId)
        // A press cancelled by the gesture returns false; a cancelled coroutine (the button leaves
        // composition or its key changes) throws. pttStop runs either way.
        try {
            scope.tryAwaitRelease()
        } finally {
            Console.pttStop()
        }
    }
}
