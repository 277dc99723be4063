/*
 * Turns a content-type function over items into a lookup by index into the given list.
 */
package app.brisaria.android.presentation.capture.uploads

internal class ItemContentTypeAt(private val contentType:(Any?)-> Any?,
                        private val items:List<Any?>): (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
