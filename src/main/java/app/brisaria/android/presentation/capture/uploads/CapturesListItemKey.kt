/*
 * Builds a string key for each captures list item.
 */
package app.brisaria.android.presentation.capture.uploads

import app.brisaria.android.presentation.profile.CapturesListItem

internal class CapturesListItemKey : (CapturesListItem) -> String {

    override fun invoke(capture: CapturesListItem): String {
        return when (capture) {
            is CapturesListItem.CaptureItem -> {
                // The key joins the id with the text of the state, so a state change gives a new
                // key. Every Loading item shares one key.
                capture.capture.id.plus(capture.capture.state)
            }

            is CapturesListItem.Loading -> {
                "Loading"
            }
        }
    }


}
