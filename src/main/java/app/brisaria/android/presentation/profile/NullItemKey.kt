/*
 * Maps any item, null included, to a null key.
 */
package app.brisaria.android.presentation.profile

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
