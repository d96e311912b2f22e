/*
 * A function object that ignores its argument and always returns null.
 */
package nl.ralbelia.protrxmeldkamer.ui

internal object MeldkamerSchermGeenType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
