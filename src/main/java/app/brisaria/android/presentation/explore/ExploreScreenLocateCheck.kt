/*
 * Reports the permission result to onLocateClick; only when granted does it first ask the view
 * model to check whether location is enabled.
 */
package app.brisaria.android.presentation.explore

import app.brisaria.android.presentation.dialog.location.RequestLocationDialogViewModel

suspend fun exploreScreenLocateCheck(
    isGranted: Boolean,
    requestLocationDialogViewModel: RequestLocationDialogViewModel,
    onLocateClick: (Boolean) -> Unit,
) {
    when {
        isGranted -> {
            requestLocationDialogViewModel.checkIsLocationEnabled()
            onLocateClick(true)
        }

        else -> onLocateClick(false)
    }
}
