package nl.ralbelia.protrxmeldkamer.dienst

/** Gebeurtenis voor het log. */
data class Gebeurtenis(val tijd: Long, val soort: String, val tekst: String)
