/*
 * Keeps one capture controller and one image controller in state flows, both built from the
 * SD-card and shared-storage settings. Collectors launched in the application scope rebuild them
 * when those settings emit, and callers read or observe the flows through the two provide methods.
 * The capture controller is reused while its write directory path is unchanged, so equal settings
 * do not swap instances.
 */
package app.brisaria.android.domain.controller

import app.brisaria.android.common.java.asMutable
import app.brisaria.android.domain.controller.settings.SettingsControllerImpl
import app.brisaria.android.old.StorageUtils
import app.brisaria.android.presentation.BrisariaApplication
import com.brisaria.sdk.controler.MLYCaptureController
import com.brisaria.sdk.controler.MLYCaptureControllerImpl
import com.brisaria.sdk.controler.MLYImageController
import com.brisaria.sdk.controler.MLYImageControllerImpl
import com.brisaria.sdk.internal.utils.storage.ImagesDataStore
import com.brisaria.sdk.internal.utils.storage.ImagesExternalStore
import com.brisaria.sdk.internal.utils.storage.ImagesFileBasedStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

object MLYControllerProvider {
  private val settingsController = SettingsControllerImpl.getInstance()

  /**
   * isInitialized = false is needed here because this initializer runs before the flow is
   * assigned, so the reuse check in getMLYCaptureController must not read
   * mlyCaptureController.value yet.
   */
  private val mlyCaptureController: StateFlow<MLYCaptureController> = MutableStateFlow(
    getMLYCaptureController(settingsController.useSdCard.value, isInitialized = false)
  )

  private val mlyImageController: StateFlow<MLYImageController> = MutableStateFlow(
    getMLYImageController(
      useSdCard = settingsController.useSdCard.value,
      sharedStorageEnabled = settingsController.sharedStorageEnabled.value
    )
  )

  init {
    // Refresh the capture controller whenever the SD card setting changes
    BrisariaApplication.applicationScope.launch {
      // The StateFlow delivers its current value first, and with an unchanged write path that
      // first pass keeps the initial controller instead of creating another.
      settingsController.useSdCard.collectLatest { useSdCard ->
        mlyCaptureController.asMutable().value = getMLYCaptureController(useSdCard)
      }
    }

    // Refresh the image controller whenever the storage settings change
    BrisariaApplication.applicationScope.launch {
      // combine emits on a change to either setting, and its first emission builds a new image
      // controller that replaces the initial one, since no reuse check exists on this path.
      combine(settingsController.useSdCard, settingsController.sharedStorageEnabled) { useSdCard, sharedStorageEnabled ->
        getMLYImageController(
          useSdCard = useSdCard,
          sharedStorageEnabled = sharedStorageEnabled
        )
      }.collectLatest {
        mlyImageController.asMutable().value = it
      }
    }
  }

  fun provideMLYCaptureController(): StateFlow<MLYCaptureController> {
    return mlyCaptureController
  }

  fun provideMLYImageController(): StateFlow<MLYImageController> {
    return mlyImageController
  }

  // Reuses the current controller when it already writes to the selected directory
  private fun getMLYCaptureController(
    useSdCard: Boolean,
    isInitialized: Boolean = true
  ): MLYCaptureController = run {
    val fileDirectories = StorageUtils.getInstance().getImageFileDirectories(
      BrisariaApplication.appContext,
      useSdCard
    )

    // Example: toggling useSdCard when both choices resolve to the same write path returns the
    // existing instance, so the StateFlow sees an equal value and does not emit.
    if (
      isInitialized &&
      (mlyCaptureController.value as? MLYCaptureControllerImpl)?.directoryToWrite?.path == fileDirectories.directoryToWrite.path
    ) {
      mlyCaptureController.value
    } else {
      MLYCaptureControllerImpl(
        directoryToWrite = fileDirectories.directoryToWrite
      )
    }
  }

  private fun getMLYImageController(
    useSdCard: Boolean,
    sharedStorageEnabled: Boolean
  ): MLYImageController {
    // With shared storage on, the external store is used with an SD-card preference; otherwise a
    // file-based store scans the resolved directories and writes to one of them.
    val imagesDataStore: ImagesDataStore = if (sharedStorageEnabled) {
      ImagesExternalStore(
        context = BrisariaApplication.appContext,
        preferSDCard = useSdCard
      )
    } else {
      val fileDirectories = StorageUtils.getInstance().getImageFileDirectories(BrisariaApplication.appContext, useSdCard)
      ImagesFileBasedStore(
        directoriesToScan = fileDirectories.directoriesToScan,
        directoryToWrite = fileDirectories.directoryToWrite
      )
    }

    return MLYImageControllerImpl(imageSaveDataStore = imagesDataStore)
  }
}
