package app.brisaria.android.presentation.capture

/**
 * Indexed key lambda for grid items: resolves the key from the item index and the item itself.
 */
class IndexedItemKey(
    private val key: Function2<Int, Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * index must lie within items, or the list access throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
