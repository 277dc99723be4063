/*
 * Keeps app settings in SharedPreferences and mirrors most of them in StateFlows, so collectors
 * see a change as soon as it is made. Each flow is seeded from its stored key when the single
 * instance is built. Each setter writes its key with apply() and then sets the flow's value
 * through asMutable(). Construction also reports the manual capture, automatic upload and SD card
 * states to analytics and registers an SD card listener. The image count per capture is the one
 * setting kept only in preferences, with no flow.
 */
package app.brisaria.android.domain.controller.settings

import android.content.SharedPreferences
import android.os.Build
import androidx.preference.PreferenceManager
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.constants.InfinityFocus
import app.brisaria.android.common.device.sdcard.SDCardCallback
import app.brisaria.android.common.device.sdcard.addSDCardListener
import app.brisaria.android.common.java.asMutable
import app.brisaria.android.old.StorageUtils
import app.brisaria.android.presentation.BrisariaApplication
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The constructor is private, so the lazy instance in the companion is the only way to get one.
 */
class SettingsControllerImpl private constructor(val prefs: SharedPreferences): SettingsController {

    override val hideMapPreview: StateFlow<Boolean> = MutableStateFlow(prefs.getBoolean("pref_hide_map_preview", false))
    /**
     * True only when the stored preference is true and an SD card private app folder path exists;
     * a stored true with no card present starts as false.
     */
    override val useSdCard: StateFlow<Boolean> = MutableStateFlow(getSDCardInitialValue())
    override val featuresInDevelopment: StateFlow<Boolean> = MutableStateFlow(prefs.getBoolean("key_enable_mly_features_in_development", false))
    override val simulateSevereOverheat: StateFlow<Boolean> = MutableStateFlow(prefs.getBoolean("key_simulate_severe_overheat_for_testing", false))

    override val dimScreen: StateFlow<Boolean> = MutableStateFlow(prefs.getBoolean("pref_power_saving_mode", true))
    override val manualCapture: StateFlow<Boolean> = MutableStateFlow(prefs.getBoolean("pref_key_manual_capture", false))
    override val flashAnimation: StateFlow<Boolean> = MutableStateFlow(prefs.getBoolean("key_animate_shutter_on_capture", false))
    override val automaticUploads: StateFlow<Boolean> = MutableStateFlow(prefs.getBoolean("pref_automatic_upload", false))
    /**
     * Reads 0 when no time has been recorded yet.
     */
    override val automaticUploadsDialogLastShown: StateFlow<Long> = MutableStateFlow(prefs.getLong("pref_automatic_upload_dialog_shown_date_millis", 0))
    override val uploadOnWifiOnly: StateFlow<Boolean> = MutableStateFlow(prefs.getBoolean("pref_key_upload_wifi_only", true))
    override val sharedStorageEnabled: StateFlow<Boolean> = MutableStateFlow(prefs.getBoolean("pref_shared_storage_enabled", true))
    /**
     * Float.MIN_VALUE is the smallest positive float, about 1.4e-45, so an unsaved zoom reads as a
     * tiny positive number, not a negative one.
     */
    override val cameraZoom: StateFlow<Float> = MutableStateFlow(prefs.getFloat("pref_camera_zoom", Float.MIN_VALUE))
    /**
     * The stored key wins once it exists; the brand check only supplies the value for a key that
     * has never been written.
     */
    override val useInfinityFocusWhileDriving: StateFlow<Boolean> = MutableStateFlow(prefs.getBoolean("pref_use_infinity_FOCUS_while_driving", getUseInfinityFocusWhileDrivingDefaultValue()))
    override val isInfinityFocusAvailable: StateFlow<Boolean> = MutableStateFlow(prefs.getBoolean("pref_is_infinity_FOCUS_available", true))
    override val uploadVrs: StateFlow<Boolean> = MutableStateFlow(prefs.getBoolean("key_upload_vrs_to_mly", false))

    /**
     * Runs after the property initializers above, so the analytics calls see the seeded values,
     * including the card-checked SD card value.
     */
    init {
        AnalyticsManager.analytics.setManualCaptureEnabledProperty(manualCapture.value)
        AnalyticsManager.analytics.setAutomaticUploadEnabledProperty(automaticUploads.value)
        AnalyticsManager.analytics.setSdCardProperty(useSdCard.value)
        setupSDCardListener()
    }

    private fun setupSDCardListener(){
        addSDCardListener(
            object : SDCardCallback {
                // Removal forces the flow to false but leaves the stored preference untouched.
                override fun onSDCardRemoved() {
                    useSdCard.asMutable().value = false
                }

                // Mounting recomputes from the untouched preference and the folder path, so a
                // stored true comes back as true once the path resolves again.
                override fun onSDCardMounted() {
                    useSdCard.asMutable().value = getSDCardInitialValue()
                }
            }
        )
    }

    private fun getSDCardInitialValue() : Boolean = prefs.getBoolean("pref_use_sd_card", false) && StorageUtils.getSDCardPrivateAppFolderPath(BrisariaApplication.appContext) != null

    /**
     * apply() updates the in-memory preferences at once and writes to disk later, so the flow is
     * set right after without waiting for the disk write.
     */
    override fun setUploadWifiOnly(uploadWifiOnly: Boolean) {
        prefs.edit().putBoolean("pref_key_upload_wifi_only", uploadWifiOnly).apply()
        uploadOnWifiOnly.asMutable().value = uploadWifiOnly
    }

    /**
     * Analytics is updated here as well as in init, so the reported property follows every change
     * made through this setter.
     */
    override fun setAutomaticUploads(isEnabled: Boolean) {
        prefs.edit().putBoolean("pref_automatic_upload", isEnabled).apply()
        automaticUploads.asMutable().value = isEnabled
        AnalyticsManager.analytics.setAutomaticUploadEnabledProperty(isEnabled)
    }

    override fun updateAutomaticUploadDialogLastShown(timestamp: Long) {
        prefs.edit().putLong("pref_automatic_upload_dialog_shown_date_millis", timestamp).apply()
        automaticUploadsDialogLastShown.asMutable().value = timestamp
    }

    override fun setManualCapture(isEnabled: Boolean) {
        prefs.edit().putBoolean("pref_key_manual_capture", isEnabled).apply()
        manualCapture.asMutable().value = isEnabled
        AnalyticsManager.analytics.setManualCaptureEnabledProperty(isEnabled)
    }

    override fun setDimScreen(isEnabled: Boolean) {
        prefs.edit().putBoolean("pref_power_saving_mode", isEnabled).apply()
        dimScreen.asMutable().value = isEnabled
    }

    /**
     * The flow takes isEnabled as given, with no folder-path check; that check only runs at
     * construction and on a mount event.
     */
    override fun setUseSdCard(isEnabled: Boolean) {
        prefs.edit().putBoolean("pref_use_sd_card", isEnabled).apply()
        useSdCard.asMutable().value = isEnabled
    }

    override fun setSharedStorage(isEnabled: Boolean) {
        prefs.edit().putBoolean("pref_shared_storage_enabled", isEnabled).apply()
        sharedStorageEnabled.asMutable().value = isEnabled
    }

    override fun setFlashAnimationEnabled(isEnabled: Boolean) {
        prefs.edit().putBoolean("key_animate_shutter_on_capture", isEnabled).apply()
        flashAnimation.asMutable().value = isEnabled
    }

    override fun setHideMapPreview(isHidden: Boolean) {
        prefs.edit().putBoolean("pref_hide_map_preview", isHidden).apply()
        hideMapPreview.asMutable().value = isHidden
    }

    override fun setCameraZoom(zoom: Float) {
        prefs.edit().putFloat("pref_camera_zoom", zoom).apply()
        cameraZoom.asMutable().value = zoom
    }

    override fun setInfinityFocusWhileDriving(useInfinityFocus: Boolean) {
        prefs.edit().putBoolean("pref_use_infinity_FOCUS_while_driving", useInfinityFocus).apply()
        useInfinityFocusWhileDriving.asMutable().value = useInfinityFocus
    }

    override fun setInfinityFocusAvailability(isAvailable: Boolean) {
        prefs.edit().putBoolean("pref_is_infinity_FOCUS_available", isAvailable).apply()
        isInfinityFocusAvailable.asMutable().value = isAvailable
    }

    override fun setUploadVrs(uploadVrs: Boolean) {
        prefs.edit().putBoolean("key_upload_vrs_to_mly", uploadVrs).apply()
        this.uploadVrs.asMutable().value = uploadVrs
    }

    override fun setFeaturesInDevelopment(isEnabled: Boolean) {
        prefs.edit().putBoolean("key_enable_mly_features_in_development", isEnabled).apply()
        featuresInDevelopment.asMutable().value = isEnabled
    }

    override fun setSimulateSevereOverheat(isOverheating: Boolean) {
        prefs.edit().putBoolean("key_simulate_severe_overheat_for_testing", isOverheating).apply()
        simulateSevereOverheat.asMutable().value = isOverheating
    }

    /**
     * Only stored, not mirrored in a flow; readers must call getImagesPerCaptureSavedVal to see
     * it.
     */
    override fun updateImagesPerCapture(value: Int) {
        prefs.edit().putInt("key_images_per_capture",value).apply()
    }

    override fun getImagesPerCaptureSavedVal(): Int {
        // Returns 1 until a value has been saved.
        return prefs.getInt("key_images_per_capture",1)
    }

    // Infinity focus is on by default when the device brand or manufacturer is in the supported list
    private fun getUseInfinityFocusWhileDrivingDefaultValue() : Boolean {
        // Both names are lowercased before the lookup, so a match needs a lowercase list entry;
        // for example, BRAND "Acme" matches the entry "acme", and either name matching is enough.
        return InfinityFocus.defaultOnSupportedDevicesBrandsLowerCase.contains(Build.BRAND.lowercase())
                || InfinityFocus.defaultOnSupportedDevicesBrandsLowerCase.contains(Build.MANUFACTURER.lowercase())
    }

    companion object {
        /**
         * Synchronized lazy builds a single instance on first access.
         * BrisariaApplication.appContext must already be set by then.
         */
        private val instance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            SettingsControllerImpl(prefs = PreferenceManager.getDefaultSharedPreferences(BrisariaApplication.appContext))
        }

        /**
         * The first call builds the instance under the lazy lock, and every later call returns
         * that same object.
         */
        fun getInstance(): SettingsControllerImpl = instance.value
    }
}
