package app.brisaria.android.domain.controller.settings

import app.brisaria.android.domain.controller.ParentController
import kotlinx.coroutines.flow.StateFlow

/**
 * Interface that grants access to the settings controller.
 * Keeps track of user set setting options and its controls can be used to change the previously used value.
 */
interface SettingsController : ParentController {
    /**
     * Each setting pairs a read-only StateFlow with a setter, so changes go through this
     * controller.
     */
    val automaticUploads: StateFlow<Boolean>
    fun setAutomaticUploads(enabled: Boolean)

    /**
     * Time in milliseconds, as passed to the update method.
     */
    val automaticUploadsDialogLastShown: StateFlow<Long>
    fun updateAutomaticUploadDialogLastShown(millis: Long)

    val uploadOnWifiOnly: StateFlow<Boolean>
    fun setUploadWifiOnly(enabled: Boolean)

    val uploadVrs: StateFlow<Boolean>
    fun setUploadVrs(enabled: Boolean)

    val cameraZoom: StateFlow<Float>
    fun setCameraZoom(zoom: Float)

    val hideMapPreview: StateFlow<Boolean>
    fun setHideMapPreview(hidden: Boolean)

    val useSdCard: StateFlow<Boolean>
    fun setUseSdCard(enabled: Boolean)

    val sharedStorageEnabled: StateFlow<Boolean>
    fun setSharedStorage(enabled: Boolean)

    val useInfinityFocusWhileDriving: StateFlow<Boolean>
    fun setInfinityFocusWhileDriving(enabled: Boolean)

    val isInfinityFocusAvailable: StateFlow<Boolean>
    fun setInfinityFocusAvailability(available: Boolean)


    /**
     * A plain Int, not a flow, so reading it does not observe later updates.
     */
    fun getImagesPerCaptureSavedVal(): Int

    fun updateImagesPerCapture(imagesPerCapture: Int)


    val featuresInDevelopment: StateFlow<Boolean>


    fun setFeaturesInDevelopment(enabled: Boolean)

    val flashAnimation: StateFlow<Boolean>


    fun setFlashAnimationEnabled(enabled: Boolean)


    /**
     * Set if the screen should be dimmed.
     */
    fun setDimScreen(enabled: Boolean)
    val dimScreen: StateFlow<Boolean>

    /**
     * Enable or disable manual capture.
     */
    fun setManualCapture(enabled: Boolean)
    val manualCapture: StateFlow<Boolean>

    fun setSimulateSevereOverheat(enabled: Boolean)
    val simulateSevereOverheat: StateFlow<Boolean>
}
