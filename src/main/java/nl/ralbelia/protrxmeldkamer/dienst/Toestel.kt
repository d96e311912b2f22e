package nl.ralbelia.protrxmeldkamer.dienst

/** Een geregistreerd toestel op de meldkamer. */
data class Toestel(
    val id: Int,
    val naam: String,
    val radioId: String,
    val kanaalId: Int,
    val online: Boolean,
    val soort: String = "portofoon",
    val lat: Double? = null,
    val lon: Double? = null,
    val extern: Boolean = false,
)
