/*
 * Delegates a full capture reload to the view model's capture controller.
 */
package app.brisaria.android.presentation.homepage

internal suspend fun HomepageViewModel.runRefreshCaptures() {
    // refresh captures
    captureController.value.reload()
}
