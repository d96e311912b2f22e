/*
 * Maps an index to contentType applied to the item there; an out-of-range index throws.
 */
package nl.ralbelia.protrxmeldkamer.ui

internal class MeldkamerSchermInhoudType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
