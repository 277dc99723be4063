/*
 * Maps each upload progress report onto homepage UI state. While bytes remain, it shows a progress
 * item in megabytes. Once uploaded equals total, it clears the item and may start a welcome card
 * refresh on the IO dispatcher.
 */
package app.brisaria.android.presentation.homepage

import androidx.lifecycle.viewModelScope
import app.brisaria.android.common.java.asMutable
import com.brisaria.sdk.upload.UploadProgressData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun HomepageViewModel.runUploadProgress(uploadProgress: UploadProgressData) {
    // shr 20 divides byte counts by 1,048,576 and truncates, so 5,500,000 of 10,485,760 bytes
    // shows as 5 of 10 MB.
    if (uploadProgress.uploaded != uploadProgress.total) {
        // sizes are shown in megabytes
        uiState.asMutable().value = uiState.value.copy(
            uploadInProgressItem = HomepageViewModel.UploadInProgressItem(
                uploadProgress.total shr 20,
                uploadProgress.uploaded shr 20
            )
        )
    } else {
        // refresh items
        if (uiState.value.uploadInProgressItem != null && !uiState.value.isRefreshing) {
            // The refresh runs only when a progress item was showing and no refresh is running. It
            // runs in its own coroutine, so this function does not wait for it.
            viewModelScope.launch(Dispatchers.IO) {
                runWelcomeCardRefresh()
            }
        }
        // Clearing the item makes later completion reports fail the check above, so one finished
        // upload starts at most one refresh.
        uiState.asMutable().value = uiState.value.copy(
            uploadInProgressItem = null
        )
    }
}
