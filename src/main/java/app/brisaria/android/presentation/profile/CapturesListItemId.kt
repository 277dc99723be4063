/*
 * Keys list items by capture id, and the loading row always gets "Loading".
 */
package app.brisaria.android.presentation.profile

object CapturesListItemId : (CapturesListItem) -> String {
    override fun invoke(capture: CapturesListItem) = when (capture) {
        is CapturesListItem.CaptureItem -> capture.capture.id
        CapturesListItem.Loading -> "Loading"
    }
}
