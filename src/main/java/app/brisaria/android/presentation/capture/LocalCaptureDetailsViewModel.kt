/*
 * Backs the details screen for one locally stored capture by exposing a single
 * CaptureDetailsUiState flow. That state merges the capture resource from
 * CaptureDetailsController, the current map style and a login snapshot. User actions then change
 * the state, start uploads, or save selected images. Uploads run in the application-wide scope so
 * they continue after the screen is left, and then either navigate home or raise a prompt offering
 * an immediate upload. Multi-select keeps a set of chosen images that saveSelectedImages writes to
 * disk, reporting progress through SavedImagesUiState.
 */
package app.brisaria.android.presentation.capture

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.brisaria.android.common.device.phone.saveImagesToDisk
import app.brisaria.android.common.device.wifi.WifiUtils
import app.brisaria.android.domain.controller.capture.CaptureDetailsController
import app.brisaria.android.domain.controller.capture.CaptureDetailsControllerImpl
import app.brisaria.android.domain.controller.map.MapController
import app.brisaria.android.domain.controller.map.MapControllerFactory
import app.brisaria.android.domain.controller.organization.OrganizationControllerImpl
import app.brisaria.android.domain.controller.settings.SettingsController
import app.brisaria.android.domain.controller.settings.SettingsControllerImpl
import app.brisaria.android.domain.controller.userstate.UserStateControllerImpl
import app.brisaria.android.domain.model.capture.Capture
import app.brisaria.android.domain.model.capture.CaptureUploader
import app.brisaria.android.domain.model.capture.EditableCapture
import app.brisaria.android.domain.model.capture.EditableCaptureHandler.CaptureResource
import app.brisaria.android.domain.model.map.MapStyle
import app.brisaria.android.domain.model.userstate.UserState
import app.brisaria.android.presentation.BrisariaApplication
import app.brisaria.android.presentation.dialog.automaticupload.AutomaticUploadDialogViewModel
import app.brisaria.android.presentation.dialog.guest.GuestDialogViewModel
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.brisaria.sdk.sequence.MLYImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest

class LocalCaptureDetailsViewModel(
    application: Application,
    private val captureController: CaptureDetailsController,
    private val navController: LocalCaptureDetailsNavController,
    private val settingsController: SettingsController,
    private val mapController: MapController = MapControllerFactory.mapController
) : AndroidViewModel(application) {

  /**
   * The map style is only a starting snapshot that initMapStyle replaces. isLoggedIn is read once
   * here and is not refreshed by any code in this class.
   */
  private val _uiState =
      MutableStateFlow(
          CaptureDetailsUiState(
              mapStyle = mapController.currentMapStyle.value,
              isLoggedIn = UserStateControllerImpl.isLoggedIn()))
  val uiState: StateFlow<CaptureDetailsUiState> = _uiState

  init {
    viewModelScope.launch {
      // Any resource other than Ready clears date and editableCapture to null. isLoading is true
      // only for Initializing, so a resource that is neither Initializing nor Ready shows no
      // spinner and no capture.
      captureController.captureResource.collectLatest { captureResource ->
        _uiState.value =
            _uiState.value.copy(
                isLoading = captureResource is CaptureResource.Initializing,
                date = (captureResource as? CaptureResource.Ready)?.capture?.captureTimestampMillis,
                editableCapture = (captureResource as? CaptureResource.Ready)?.capture)
      }
    }

    // Runs on the IO dispatcher so loading stays off the main thread. Results reach the UI only
    // through the collector launched above.
    viewModelScope.launch(Dispatchers.IO) { captureController.loadCapture() }

    initMapStyle()
  }

  /**
   * StateFlow skips a value equal to the current one, so the kept equals decides whether an
   * assignment such as setting an unchanged flag actually emits.
   */
  @DataClassGenerate(toString = Mode.OMIT, equalsHashCode = Mode.KEEP)
  data class CaptureDetailsUiState(
      val isLoading: Boolean = true,
      val date: Long? = null,
      val mapStyle: MapStyle,
      val editableCapture: EditableCapture? = null,
      val isMultiSelectEnabled: Boolean = false,
      val selectedImages: Set<MLYImage> = emptySet(),
      val isLoggedIn: Boolean = true,
      val showUploadImmediatelyPrompt: Boolean = false,
      val savedImagesUiState: SavedImagesUiState = SavedImagesUiState.NotStarted
  ) {
    val images: List<MLYImage>
      get() = editableCapture?.images.orEmpty()

    /**
     * This is true when the capture has no images, because containsAll of an empty list is true.
     * Selected images missing from images do not make it false.
     */
    val isAllImagesSelected: Boolean
      get() = selectedImages.containsAll(images)

    // The upload action shows while the capture still waits for its upload.
    val showUploadBacklog: Boolean
      get() = editableCapture?.state == Capture.Companion.CaptureState.READY_TO_UPLOAD
  }

  sealed class SavedImagesUiState {
    data object NotStarted : SavedImagesUiState()

    data object Saving : SavedImagesUiState()

    /**
     * As a plain class, each Finished compares only by identity, so two saves with the same count
     * still emit distinct states.
     */
    class Finished(val numberOfImages: Int) : SavedImagesUiState()
  }

  class Factory(
      private val application: Application,
      private val captureId: String,
      private val navController: LocalCaptureDetailsNavController
  ) : ViewModelProvider.AndroidViewModelFactory(application) {
    /**
     * Ignores modelClass and always builds this view model, so the unchecked cast fails only if it
     * is requested for another type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      return LocalCaptureDetailsViewModel(
          application = application,
          captureController = CaptureDetailsControllerImpl.Factory.create(captureId),
          navController = navController,
          settingsController = SettingsControllerImpl.getInstance()) as
          T
    }
  }

  /**
   * collectLatest overwrites mapStyle on every emission while the view model lives.
   */
  private fun initMapStyle() {
    viewModelScope.launch {
      mapController.currentMapStyle.collectLatest { mapStyle: MapStyle ->
        _uiState.value = _uiState.value.copy(mapStyle = mapStyle)
      }
    }
  }

  /**
   * Returns silently, with no upload and no navigation, when no user is logged in or no
   * organization is active. The Wi-Fi setting and connection are read now, while useSdCard is read
   * when the coroutine runs.
   */
  fun upload() {
    val uploadOnWiFiOnly = settingsController.uploadOnWifiOnly.value
    val hasWiFiConnection = WifiUtils.hasWifiConnection(getApplication())
    val user = (UserStateControllerImpl.userStateFlow.value as? UserState.LoggedIn)?.user ?: return
    val organization = OrganizationControllerImpl.activeOrganization.value ?: return
    // The application scope is used so that navigating home, which ends this view model's scope,
    // does not cancel the upload.
    BrisariaApplication.applicationScope.launch(Dispatchers.IO) {
      captureController.upload(
          user,
          organization,
          CaptureUploader.UploadConditions(wifiOnly = uploadOnWiFiOnly),
          useSDCard = settingsController.useSdCard.value,
      )
    }
    // A Wi-Fi-only upload without Wi-Fi waits, so offer to upload right away instead.
    if (!uploadOnWiFiOnly || hasWiFiConnection) {
      // For example, wifiOnly=false, or wifiOnly=true with Wi-Fi present, goes home. wifiOnly=true
      // without Wi-Fi shows the prompt instead.
      navController.navigateToHomepage()
    } else {
      showUploadImmediatelyPrompt()
    }
  }

  /**
   * Same early returns as upload(), but the conditions force immediateUpload and drop the Wi-Fi
   * restriction, and it always navigates home once launched.
   */
  fun uploadImmediately() {
    val user = (UserStateControllerImpl.userStateFlow.value as? UserState.LoggedIn)?.user ?: return
    val organization = OrganizationControllerImpl.activeOrganization.value ?: return
    BrisariaApplication.applicationScope.launch(Dispatchers.IO) {
      captureController.upload(
          user,
          organization,
          CaptureUploader.UploadConditions(immediateUpload = true, wifiOnly = false),
          useSDCard = settingsController.useSdCard.value,
      )
    }
    navController.navigateToHomepage()
  }

  private fun showUploadImmediatelyPrompt() {
    _uiState.value = _uiState.value.copy(showUploadImmediatelyPrompt = true)
  }

  fun hideUploadImmediatelyPrompt() {
    _uiState.value = _uiState.value.copy(showUploadImmediatelyPrompt = false)
  }

  fun toggleMultiSelect(isEnabled: Boolean) {
    _uiState.value = _uiState.value.copy(isMultiSelectEnabled = isEnabled)
    if (!isEnabled) {
      // Turning multi-select off clears the selection; turning it on keeps whatever was already
      // selected.
      _uiState.value = _uiState.value.copy(selectedImages = emptySet())
    }
  }

  fun selectImage(image: MLYImage) {
    _uiState.value = _uiState.value.copy(selectedImages = uiState.value.selectedImages + image)
  }

  fun deselectImage(image: MLYImage) {
    _uiState.value = _uiState.value.copy(selectedImages = uiState.value.selectedImages - image)
  }

  fun toggleSelection(image: MLYImage) {
    // Set membership uses MLYImage equality, so an equal but distinct instance counts as selected.
    if (image in uiState.value.selectedImages) deselectImage(image) else selectImage(image)
  }

  fun selectAllImages() {
    // Replaces the whole selection with the capture's current images; an absent capture selects
    // nothing.
    _uiState.value = _uiState.value.copy(selectedImages = uiState.value.images.toSet())
  }

  fun deselectAllImages() {
    _uiState.value = _uiState.value.copy(selectedImages = emptySet())
  }

  // A guest is offered sign-in instead; a signed-in user uploads and may be offered automatic uploads.
  fun onUploadAllClick(
      automaticUploadDialogViewModel: AutomaticUploadDialogViewModel,
      guestDialogViewModel: GuestDialogViewModel
  ) {
    // This uses the login snapshot taken at construction.
    if (uiState.value.isLoggedIn) {
      upload()
      automaticUploadDialogViewModel.showIfNeeded()
    } else {
      guestDialogViewModel.show()
    }
  }

  fun refreshContent() {
    viewModelScope.launch(Dispatchers.IO) { captureController.loadCapture() }
  }

  fun displayLoading(isLoading: Boolean) {
    _uiState.value = _uiState.value.copy(isLoading = isLoading)
  }

  fun saveSelectedImages() {
    viewModelScope.launch {
      // The paths are collected before toggleMultiSelect(false) clears the selection; reversing
      // these steps would save nothing. For example, three selected images yield three resources
      // and Finished(3).
      val selectedImageResources =
          _uiState.value.selectedImages.map { image ->
            Capture.Companion.ImageResource.FileBasedImageResource(image.path)
          }
      _uiState.value = _uiState.value.copy(savedImagesUiState = SavedImagesUiState.Saving)
      toggleMultiSelect(false)
      // Only the disk write moves to IO. The surrounding state updates run in viewModelScope's own
      // dispatcher, before and after the write.
      withContext(Dispatchers.IO) { saveImagesToDisk(getApplication(), selectedImageResources) }
      _uiState.value =
          _uiState.value.copy(
              savedImagesUiState = SavedImagesUiState.Finished(selectedImageResources.size))
    }
  }
}
