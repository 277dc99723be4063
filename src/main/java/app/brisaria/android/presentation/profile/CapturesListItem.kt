package app.brisaria.android.presentation.profile

import app.brisaria.android.domain.model.capture.Capture

/**
 * Sealed class of list items.
 */
sealed class CapturesListItem {

    /**
     * A capture item
     */
    class CaptureItem(val capture: Capture) :
        CapturesListItem()

    /**
     * Row loading item
     * */
    object Loading : CapturesListItem()
}
