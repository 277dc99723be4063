/*
 * Delegates loading more captures to the view model's capture controller.
 */
package app.brisaria.android.presentation.homepage

internal suspend fun HomepageViewModel.runLoadMoreCaptures() {
    // load more captures
    captureController.value.loadMore()
}
