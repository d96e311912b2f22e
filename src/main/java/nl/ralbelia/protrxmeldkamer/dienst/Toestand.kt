package nl.ralbelia.protrxmeldkamer.dienst

/**
 * Toestand van de verbinding. `status` is een korte beschrijving
 * van de verbindstatus.
 */
data class Toestand(
    val verbonden: Boolean = false,
    val status: String = "",
    val naam: String = "",
    val bedrijf: String = "",
    val kanalen: List<Kanaal> = emptyList(),
    val toestellen: List<Toestel> = emptyList(),
    val sprekerPerKanaal: Map<Int, String> = emptyMap(),
    val log: List<Gebeurtenis> = emptyList(),
    val nood: Set<Int> = emptySet(),
    val berichten: List<Bericht> = emptyList(),
    val gekozenToestel: Int? = null,
)
