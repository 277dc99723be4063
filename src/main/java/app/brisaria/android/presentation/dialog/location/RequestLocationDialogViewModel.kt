/*
 * Decides when the location-request dialog shows and handles the user's answer.
 * checkIsLocationEnabled reads the GPS state and, by default, sets isShown to its opposite. enable
 * and dontEnable both hide the dialog, and only enable then calls the settings navigation callback
 * from the Factory.
 */
package app.brisaria.android.presentation.dialog.location

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import app.brisaria.android.common.device.location.isGpsEnabled
import app.brisaria.android.common.java.asMutable

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class RequestLocationDialogViewModel (
    application: Application,
    private val navigateToLocationSettings: () -> Unit
): AndroidViewModel(application) {
    val requestLocationUIState: StateFlow<RequestLocationUIState> = MutableStateFlow(RequestLocationUIState(isShown = false))

    /**
     * Example: GPS off with the default argument sets isShown to true and returns false. Passing
     * false only returns the GPS state and leaves the dialog unchanged.
     */
    fun checkIsLocationEnabled(showRequestDialog: Boolean = true): Boolean {
        val isGpsEnabled = isGpsEnabled(getApplication<Application>())

        if (showRequestDialog) {
            // This also hides an open dialog once GPS is on.
            requestLocationUIState.asMutable().value = requestLocationUIState.value.copy(isShown = !isGpsEnabled)
        }

        return isGpsEnabled
    }

    fun enable() {
        // The dialog is hidden before navigating, so it is not still showing when the user comes
        // back from settings.
        hide()
        navigateToLocationSettings()
    }

    fun dontEnable() {
        hide()
    }

    private fun hide() {
        requestLocationUIState.asMutable().value = requestLocationUIState.value.copy(isShown = false)
    }

    class Factory(private val activityContext: Application, private val onNavigateToLocationSettings: () -> Unit) : ViewModelProvider.AndroidViewModelFactory(activityContext) {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return RequestLocationDialogViewModel(activityContext, onNavigateToLocationSettings) as T
        }
    }

    data class RequestLocationUIState(val isShown: Boolean)
}
