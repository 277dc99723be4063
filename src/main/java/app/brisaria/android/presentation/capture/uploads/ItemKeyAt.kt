/*
 * Turns a key function over items into a lookup by index.
 */
package app.brisaria.android.presentation.capture.uploads

internal class ItemKeyAt(private val key:(Any?)-> Any?,
                private val items:List<Any?>): (Int) -> Any? {
    override fun invoke(index: Int): Any? {return key(items[index])}
}
