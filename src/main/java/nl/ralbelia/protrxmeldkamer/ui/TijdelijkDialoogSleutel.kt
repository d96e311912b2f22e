/*
 * Maps an index to key applied to the item there; an out-of-range index throws.
 */
package nl.ralbelia.protrxmeldkamer.ui

internal class TijdelijkDialoogSleutel(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any = key(items[index])
}
