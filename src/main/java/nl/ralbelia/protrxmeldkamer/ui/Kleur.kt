package nl.ralbelia.protrxmeldkamer.ui

import androidx.compose.ui.graphics.Color

/** De kleuren van de console (donker thema). */
object Kleur {
    val bg = Color(0xFF0F1418)
    val panel = Color(0xFF1A2228)
    val ink = Color(0xFFE8EEF2)
    val dim = Color(0xFFA0AEB8)
    val faint = Color(0xFF6B7A85)
    val line = Color(0xFF34424C)
    val blue = Color(0xFF2F80ED)
    /** Zenden, nood en fouten. */
    val tx = Color(0xFFE5484D)
}
