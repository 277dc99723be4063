/*
 * Key function that returns null for every item given.
 */
package app.brisaria.android.presentation.capture.uploads

internal class ItemsDefaultKey : (Any) -> Nothing? {
    override fun invoke(item: Any) = null
}
