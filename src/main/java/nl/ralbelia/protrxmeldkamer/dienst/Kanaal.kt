package nl.ralbelia.protrxmeldkamer.dienst

/** Een kanaal op het systeem. */
data class Kanaal(val id: Int, val naam: String, val gedeeld: Boolean = false)
