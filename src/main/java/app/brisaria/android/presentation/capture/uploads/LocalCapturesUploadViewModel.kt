/*
 * Drives a screen that lists captures stored on the device and uploads all of them at once. The
 * view model builds its own capture controller with the local source and uploads enabled. It
 * collects that controller's captures flow into one UI state and asks it to load more on the IO
 * dispatcher. An upload takes the capture IDs the controller currently holds plus the active
 * organization, runs on the application-wide scope, and then navigates home. The controller is
 * released in onCleared.
 */
package app.brisaria.android.presentation.capture.uploads

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.brisaria.android.common.java.asMutable
import app.brisaria.android.domain.controller.MLYControllerProvider
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.domain.controller.capture.CaptureController
import app.brisaria.android.domain.controller.capture.CaptureControllerImpl
import app.brisaria.android.domain.controller.capture.unwrap
import app.brisaria.android.domain.controller.organization.OrganizationControllerImpl
import app.brisaria.android.domain.controller.settings.SettingsControllerImpl
import app.brisaria.android.domain.controller.userstate.UserStateControllerImpl
import app.brisaria.android.domain.model.capture.CaptureUploader
import app.brisaria.android.domain.model.userstate.UserState
import app.brisaria.android.presentation.BrisariaApplication
import app.brisaria.android.presentation.profile.CapturesListItem
import app.brisaria.android.presentation.profile.toCapturesListItems
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest

class LocalCapturesUploadViewModel(
    application: Application,
    val navigateToHomepage: () -> Unit,
): AndroidViewModel(application = application) {

    /**
     * The declared type is read-only, so writes go through asMutable on this MutableStateFlow.
     * isLoggedIn is read once at construction and is not refreshed here.
     */
    val uiState: StateFlow<LocalCapturesUploadUiState> = MutableStateFlow(LocalCapturesUploadUiState(
        isLoggedIn = UserStateControllerImpl.isLoggedIn(),
    ))

    private val settingsController: SettingsControllerImpl = SettingsControllerImpl.getInstance()

    /**
     * The SD card setting and the controller from MLYControllerProvider are read once here, so
     * later changes to either do not reach this instance.
     */
    private val captureController: CaptureController = CaptureControllerImpl.Factory.create(
        userId = null,
        isCurrentUser = true,
        tokenProvider = AuthenticationControllerImpl,
        isLocalSourceEnabled = true,
        isUploadEnabled = true,
        useSDCard = settingsController.useSdCard.value,
        mlyCaptureController = MLYControllerProvider.provideMLYCaptureController().value,
    )

    /**
     * This runs after the property initializers above, so uiState and captureController already
     * exist when collection starts.
     */
    init {
        initCaptures()
    }

    override fun onCleared() {
        // Releases the controller created for this view model before the base class clears.
        captureController.onClean()
        super.onCleared()
    }

    private fun initCaptures() {
        viewModelScope.launch {
            // collectLatest drops unfinished work for an older value when a newer one arrives.
            // Initializing clears the list and shows loading. Ready sorts newest first by
            // captureTimestampMillis, so timestamps 100, 300, 200 become 300, 200, 100 before they
            // are mapped to list items.
            captureController.captures.collectLatest {
                when (it) {
                    CaptureController.CapturesResource.Initializing -> {
                        uiState.asMutable().value = uiState.value.copy(
                            isLoading = true,
                            captures = listOf(),
                        )
                    }
                    is CaptureController.CapturesResource.Ready -> {
                        uiState.asMutable().value = uiState.value.copy(
                            isLoading = false,
                            captures = it.result
                                .sortedByDescending { capture -> capture.captureTimestampMillis }
                                .toCapturesListItems(),
                        )
                    }
                }
            }
        }

        // loading at start only if not ready
        uiState.asMutable().value = uiState.value.copy(
            isLoading = uiState.value.captures.isEmpty(),
        )

        loadCaptures()
    }

    /**
     * The call is not awaited, and its results arrive only through the captures flow collected in
     * initCaptures.
     */
    fun loadCaptures() {
        viewModelScope.launch(Dispatchers.IO) {
            captureController.loadMore()
        }
    }

    fun uploadAll() {
        // Without an active organization the method returns before uploading or navigating, so the
        // screen stays open.
        val activeOrganization = OrganizationControllerImpl.activeOrganization.value
            ?: return
        // The application-wide scope lets the upload keep running after navigation clears this
        // view model. The IDs come from the controller's captures value at the moment the
        // coroutine runs.
        BrisariaApplication.applicationScope.launch(Dispatchers.IO) {
            captureController.upload(
                user = (UserStateControllerImpl.userStateFlow.value as UserState.LoggedIn).user,
                capturesIds = captureController.captures.value.unwrap().map { it.id }.toList(),
                organization = activeOrganization,
                conditions = CaptureUploader.UploadConditions(
                    immediateUpload = true,
                    wifiOnly = false,
                )
            )
        }

        // Navigation happens right after the launch, without waiting for the upload.
        navigateToHomepage()
    }

    class Factory(
        private val application: Application,
        private val navigateToHomepage: () -> Unit,
    ) : ViewModelProvider.AndroidViewModelFactory(application) {

        /**
         * Ignores modelClass and always builds this view model with the given navigation callback.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            LocalCapturesUploadViewModel(application, navigateToHomepage) as T
    }

    /**
     * equals and hashCode are kept, so the StateFlow treats an equal copy as unchanged and does
     * not emit it. toString is omitted.
     */
    @DataClassGenerate(toString = Mode.OMIT, equalsHashCode = Mode.KEEP)
    data class LocalCapturesUploadUiState(
        val isLoading: Boolean = false,
        val captures: List<CapturesListItem> = listOf(),
        val isLoggedIn: Boolean = true,
    )
}
