/*
 * Immutable message record; Toestand holds a list of them in berichten.
 */
package nl.ralbelia.protrxmeldkamer.dienst

data class Bericht(val van: String, val tekst: String, val tijd: Long, val uitgaand: Boolean)
