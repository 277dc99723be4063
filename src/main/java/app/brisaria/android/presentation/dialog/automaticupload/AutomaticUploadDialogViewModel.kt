/*
 * Decides when to offer automatic uploads and holds the dialog's visibility as a StateFlow.
 * showIfNeeded reads the upload setting and the last-shown timestamp from the settings controller.
 * If uploads are off and more than a year has passed, it sets the state to shown and records the
 * current time. Enabling writes the setting and then hides the dialog. The Factory builds the view
 * model with the settings controller's shared instance.
 */
package app.brisaria.android.presentation.dialog.automaticupload

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import app.brisaria.android.common.java.asMutable
import app.brisaria.android.domain.controller.settings.SettingsController
import app.brisaria.android.domain.controller.settings.SettingsControllerImpl

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AutomaticUploadDialogViewModel(
    application: Application,
    private val settingsController: SettingsController
) : AndroidViewModel(application) {
    /**
     * Exposed as a read-only StateFlow; this class writes to it through asMutable.
     */
    val uiState: StateFlow<AutomaticUploadDialogUiState> = MutableStateFlow(AutomaticUploadDialogUiState())

    fun showIfNeeded() {
        if (shouldShowDialog()) {
            show()
        }
    }

    private fun show() {
        uiState.asMutable().value = uiState.value.copy(isShown = true)
        // The time is saved when the dialog is shown, not when the user answers, so an ignored
        // dialog still waits a full year before it appears again.
        settingsController.updateAutomaticUploadDialogLastShown(System.currentTimeMillis())
    }

    fun hide() {
        uiState.asMutable().value = uiState.value.copy(isShown = false)
    }

    private fun shouldShowDialog(): Boolean {
        val hasAutomaticUploadsEnabled = settingsController.automaticUploads.value
        if (hasAutomaticUploadsEnabled) return false

        val lastShown = settingsController.automaticUploadsDialogLastShown.value
        val now = System.currentTimeMillis()

        // For example, with lastShown at 1,000 ms the dialog returns only once now exceeds
        // 31,536,001,000; at exactly that time the strict comparison still returns false.
        return (lastShown + REDISPLAY_PERIOD < now)
    }

    fun enableAutomaticUploads() {
        settingsController.setAutomaticUploads(true)
        hide()
    }

    data class AutomaticUploadDialogUiState(
        val isShown: Boolean = false,
    )

    class Factory(
        private val application: Application,
    ) : ViewModelProvider.AndroidViewModelFactory(application) {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return AutomaticUploadDialogViewModel(
                application,
                SettingsControllerImpl.getInstance()
            ) as T
        }
    }

    companion object {
        // One year in milliseconds
        private const val REDISPLAY_PERIOD = 365 * 24 * 60 * 60 * 1000L
    }
}
