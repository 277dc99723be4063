/*
 * Runs the camera capture screen: it holds every value the UI observes as a StateFlow and turns UI
 * events into calls on a capture device. initCamera puts a new Camera2 device into
 * captureDeviceFlow, whose collector in init passes each device to captureDeviceChanged;
 * openCamera then opens the device through deviceWrapper, wires the zoom collectors and starts the
 * preview. captureClick moves screenState between viewing and capturing states, starting or
 * stopping the device sequence, duration timer and analytics. Finished captures reach
 * captureListener and may be uploaded. Dimming depends jointly on screenState, pictureInPicture,
 * overheatMitigation and a preference, so every change to them is followed by
 * checkIsScreenDimEnabled.
 */
package app.brisaria.android.presentation.camera.viewmodel

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager

import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager

import app.brisaria.android.common.analytics.Analytics
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.analytics.providers.analyticsToThermalStatus
import app.brisaria.android.common.device.capture.CaptureDevice
import app.brisaria.android.common.device.capture.Dimension
import app.brisaria.android.common.device.capture.camera.PreviewTextureView
import app.brisaria.android.common.device.capture.camera.implementation.camera2.initNewCamera2Device
import app.brisaria.android.common.device.capture.camera.implementation.camera2.updateDevicePreferences
import app.brisaria.android.common.java.asMutable
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.domain.controller.authentication.AuthenticationController
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.domain.controller.settings.SettingsControllerImpl
import app.brisaria.android.domain.controller.userstate.UserStateControllerImpl
import app.brisaria.android.domain.model.userstate.UserState
import app.brisaria.android.presentation.BrisariaApplication
import app.brisaria.android.presentation.camera.viewmodel.device.CaptureDeviceWrapper
import app.brisaria.android.presentation.camera.viewmodel.model.OverheatState
import app.brisaria.android.presentation.camera.viewmodel.model.State
import app.brisaria.android.presentation.common.orientation.Orientation

import com.brisaria.sdk.BrisariaSdk
import com.brisaria.sdk.upload.BrisariaUploadManager

import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * View-Model for the CameraScreen
 */
class CameraScreenViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The preference getters below read from this on every access, so a value changed elsewhere is
     * seen at the next read rather than cached.
     */
    private val prefs =
        PreferenceManager.getDefaultSharedPreferences(application)

    internal val settingsController: SettingsControllerImpl = SettingsControllerImpl.getInstance()

    val manualCaptureEnabled = settingsController.manualCapture

    internal val maxTilt: Int = 20

    /**
     * Uses the current device's configured output size, falling back to 4 by 3 when there is no
     * device, no configuration or no output size yet.
     */
    val cameraAspectRatio: Dimension get() {
        val value = captureDeviceFlow.value
        if (value != null) {
            val configuration = value.configuration
            if (configuration != null) {
                val outputDimension = configuration.outputDimension
                if (outputDimension != null) {
                    return outputDimension
                }
            }
        }
        return Dimension(4, 3)
    }


    /**
     * Reads from deviceWrapper rather than captureDeviceFlow and yields 0 while there is no device
     * or no orientation reading.
     */
    val deviceTilt: Int get() {
        val device = deviceWrapper.device
        if (device != null) {
            val orientation = device.orientation
            if (orientation != null) {
                return orientation.deviceOrientationAngle
            }
        }
        return 0
    }

    /**
     * Any missing level (device, orientation or its deviceOrientation) yields UNKNOWN rather than
     * null.
     */
    val screenOrientation: Orientation.DeviceOrientation get() {
        val device = deviceWrapper.device
        if (device != null) {
            val orientation = device.orientation
            if (orientation != null) {
                val deviceOrientation = orientation.deviceOrientation
                if (deviceOrientation != null) {
                    return deviceOrientation
                }
            }
        }
        return Orientation.DeviceOrientation.UNKNOWN
    }

    /**
     * Capture device provider
     */
    private val captureDeviceFlow: StateFlow<CaptureDevice?> = MutableStateFlow(null)

    /**
     * Capture device wrapper in order to have an abstraction from Android camera APIs
     */
    var deviceWrapper: CaptureDeviceWrapper = CaptureDeviceWrapper.wrapDevice(captureDeviceFlow.value)
        /**
         * The wrapper is built once from the flow's value at construction, which is null because
         * the flow starts empty; replacing it goes through this internal setter.
         */
        internal set

    /**
     * The user state with authentication info
     */
    val userState: StateFlow<UserState?> = UserStateControllerImpl.userStateFlow

    /**
     * Invalid state, warning state or any device issue
     */
    val deviceStatus: StateFlow<CaptureDeviceWrapper.DeviceStatus> =
        MutableStateFlow(CaptureDeviceWrapper.DeviceStatus.OK)

    /**
     * Shutter Related
     */
    val autoSequenceState: StateFlow<CaptureDeviceWrapper.AutoSequenceState> =
        MutableStateFlow(CaptureDeviceWrapper.AutoSequenceState.NONE)
    val shutterEventFlow: StateFlow<ShutterEvent> = MutableStateFlow(ShutterEvent.NONE)

    /**
     * The current screen state
     */
    val screenState: StateFlow<State> = MutableStateFlow(State.Empty)

    /**
     * Device level
     */
    val deviceTilted: StateFlow<Boolean> =
        MutableStateFlow(false)

    /**
     * Device orientation
     */
    val deviceOrientation: StateFlow<Orientation.DeviceOrientation> =
        MutableStateFlow(Orientation.DeviceOrientation.UNKNOWN)


    /**
     * True if PIP mode appeared
     */
    val pictureInPicture: StateFlow<Boolean> =
        MutableStateFlow(false)

    /**
     * Shows organizations list
     */
    val organizationSelectionVisible: StateFlow<Boolean> =
        MutableStateFlow(false)

    /**
     * Shows settings screen
     */
    val settingsScreenVisible: StateFlow<Boolean> = MutableStateFlow(false)

    /**
     * Zoom level states
     */
    val zoomLevel: StateFlow<ZoomLevelState?> =
        MutableStateFlow(null)

    /**
     * Pairs the label shown to the user with the zoom ratio written to settings by
     * selectZoomLevel.
     */
    data class ZoomLevel(val name: String, val zoom: Float)

    data class ZoomLevelState(
        val selectedZoomLevel: ZoomLevel,
        val availableZoomLevels: List<ZoomLevel>
    )

    /**
     * First time screen dimming message
     */
    val firstTimeScreenDimmingMessage: StateFlow<Boolean> =
        MutableStateFlow(false)

    internal val authController: AuthenticationController = AuthenticationControllerImpl

    /**
     * Stores the distance user has captured in current session in meters
     */
    val distanceCaptured: StateFlow<Float> = MutableStateFlow(0f)

    /**
     *  Brisaria api upload manager
     */
    internal val uploadManager: BrisariaUploadManager = BrisariaSdk.uploadManager

    /**
     * Pref: enable shared storage
     */
    val sharedStorageEnabled = settingsController.sharedStorageEnabled

    // Screen dimming
    val isScreenDimEnabled: StateFlow<Boolean> = MutableStateFlow(false)


    // Capture & preview screen mode
    val hideMapPreview = settingsController.hideMapPreview

    // To show that dim mode requires charging while doing capture
    val unplugChargerMessageShowed: StateFlow<Boolean> = MutableStateFlow(false)

    // Track duration of active capturing
    val captureDurationSeconds: StateFlow<Int> = MutableStateFlow(0)

    /**
     * Recomputes whole elapsed seconds from captureStartTimeMillis on each tick instead of
     * incrementing, so late ticks do not drift; for example 2,500 ms after the start it shows 2.
     */
    private fun startCaptureDurationUpdateJob() {
        captureDurationSeconds.asMutable().value = 0
        captureDurationUpdateJob = viewModelScope.launch {
            // The first update comes one second after launch, by which time startSequence has
            // already set captureStartTimeMillis, even though it sets it after calling this.
            while (true) {
                delay(1000)
                captureDurationSeconds.asMutable().value =
                    ((System.currentTimeMillis() - captureStartTimeMillis) / 1000).toInt()
            }
        }
    }

    /**
     * Leaves captureDurationSeconds at its last value; a null job makes this a no-op.
     */
    private fun stopCaptureDurationUpdateJob() {
        captureDurationUpdateJob?.cancel()
    }

    /**
     * Created on first use without synchronization; the shown code reads it only on API 29+ paths
     * for thermal status, and the !! throws if the service is absent.
     */
    private val powerManager: PowerManager by lazy(LazyThreadSafetyMode.NONE) {
        application.getSystemService(PowerManager::class.java)!!
    }

    companion object {

        private const val TAG = "CameraScreenViewModel"

        /**
         * Within this class the value only moves forward: checkMitigationOnCriticalOverheat sets
         * WAITING_USER_CONFIRMATION and severeOverheatActioned sets THERMAL_MITIGATION_ACTIVE.
         */
        enum class OverheatMitigation {
            NO_ACTIONS,

            // Severe overheat detected, waiting for user response
            WAITING_USER_CONFIRMATION,

            // Response received
            THERMAL_MITIGATION_ACTIVE
        }

    }

    /**
     * Shutter Event
     */
    sealed class ShutterEvent {
        data object NONE : ShutterEvent()
        /**
         * Identity equality makes every new Flash instance a distinct value, so a StateFlow emits
         * it even when the previous value was also a Flash.
         */
        class Flash : ShutterEvent() {
            override fun equals(other: Any?): Boolean = this === other

            override fun hashCode(): Int = System.identityHashCode(this)
        }
    }

    /**
     * Capturing Location
     */
    internal var lastCaptureLocation: Location? = null

    // How many image has been captured
    private var captureImageCount: Int = 0
    private var captureDurationUpdateJob: Job? = null
    // Parent of the zoom collectors of the last openCamera.
    private var zoomCollectors: Job? = null

    val overheatMitigation: StateFlow<OverheatMitigation> =
        MutableStateFlow(OverheatMitigation.NO_ACTIONS)

    /**
     * True if force screen dim is enabled in settings
     */
    private val forceScreenDimSettingEnabled: Boolean
        get() = prefs.getBoolean(
            "pref_power_saving_mode",
            true
        )

    /**
     * The stored key starts true and showFirstTimeScreenDimming writes false, so this reads false
     * until the message has been shown once and true afterwards.
     */
    private val isFirstTimeScreenDimmingShown
        get() = prefs.getBoolean(
            "pref_mly_key_camera_first_time_screen_dimming",
            true
        ).not()

    internal val wifiOnlyFlag: Boolean
        get() = prefs.getBoolean("pref_key_upload_wifi_only", true)

    /**
     * Forces the settings value non-null, so a null value throws here.
     */
    private val automaticUploadGranted: Boolean
        get() = settingsController.automaticUploads.value!!


    /**
     * Every callback adds to the image count, even with zero images; an upload starts only for a
     * non-empty capture while automatic uploads are on and no overheat mitigation is active. It
     * runs in the application scope on IO rather than viewModelScope, so clearing this ViewModel
     * does not cancel it.
     */
    private val captureListener = object : CaptureDeviceWrapper.CaptureListener {

        override fun onCaptureDone(
            captureId: String,
            imageCount: Int
        ) {
            captureImageCount += imageCount
            if (automaticUploadGranted && overheatMitigation.value == OverheatMitigation.NO_ACTIONS) {
                if (imageCount > 0) {
                    BrisariaApplication.applicationScope.launch(Dispatchers.IO) {
                        uploadCapture(captureId)
                    }
                }
            }
        }
    }

    /**
     * Registering a null receiver for ACTION_BATTERY_CHANGED returns the sticky battery intent
     * without keeping a registration; a missing intent gives status -1, so the result is false.
     */
    val isCurrentlyChargingWithFullBattery: Boolean
        get() {
            val iFilter =
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            val batteryStatus: Intent? =
                getApplication<Application>().registerReceiver(null, iFilter)

            val status: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
            val isCharging: Boolean =
                status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL

            val level: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
            // Level is multiplied as an integer and divided as a float; level 85 with scale 100
            // gives 85.0, which passes the 80 threshold.
            val batteryPct: Float = level * 100 / scale.toFloat()

            return isCharging && (batteryPct >= 80f)
        }

    /**
     * collectLatest cancels captureDeviceChanged for the previous device if it is still suspended
     * when a new device arrives.
     */
    init {
        BrisariaLogger.d(TAG, "CameraScreenViewModel init")
        viewModelScope.launch {
            captureDeviceFlow.collectLatest {
                captureDeviceChanged(it)
            }
        }
    }


    /**
     * The camera is released before the base class clears, which also cancels viewModelScope and
     * its collectors.
     */
    override fun onCleared() {
        deviceWrapper.disposeCamera()
        BrisariaLogger.d(TAG, "CameraScreenViewModel cleared")
        super.onCleared()
    }

    /**
     * A new device is created only with CAMERA permission and only when there is none or the last
     * one is CLOSED or ERROR; assigning it triggers the collector started in init.
     */
    fun initCamera() {
        val captureDeviceState = captureDeviceFlow.value?.state
        // Avoid creating a new instance if we re-enter the screen
        if (ContextCompat.checkSelfPermission(
                getApplication(),
                android.Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED &&
            (captureDeviceState == null ||
                    captureDeviceState == CaptureDevice.State.CLOSED ||
                    captureDeviceState == CaptureDevice.State.ERROR)
        ) {
            captureDeviceFlow.asMutable().value =
                initNewCamera2Device(getApplication<Application>().applicationContext)
        }
    }

    /**
     * "1x" is capped at the device's upper zoom bound; a wide level is added only when the lower
     * bound is under 1, named from its tenths, so 0.6 becomes ".6x" and 0.55 becomes ".5x".
     */
    private fun initZoomLevel(device: CaptureDevice) {
        val zoomRange = device.configuration.zoomRange

        // use app-specific naming for zoom levels - "1x" is defined as no digital zoom.
        val zoomLevels = ArrayList<ZoomLevel>()
        zoomLevels.add(ZoomLevel("1x", min(1f, zoomRange.upper)))
        if (zoomRange.lower < 1f) {
            zoomLevels.add(
                ZoomLevel(
                    "." + (zoomRange.lower * 10).toInt() + "x",
                    zoomRange.lower
                )
            )
        }

        // The collectors of an earlier open stop, so a zoom change reaches only this device, once.
        zoomCollectors?.cancel()
        // A child of the ViewModel's job, so both collectors also stop when the ViewModel is
        // cleared, and cancelling this one parent stops both together.
        val collectors = Job(viewModelScope.coroutineContext[Job]).also { zoomCollectors = it }

        // publish the zoom levels
        viewModelScope.launch(collectors) {
            settingsController.cameraZoom.collectLatest { updatedZoom ->
                cameraZoomUpdated(
                    zoomLevels,
                    updatedZoom
                )
            }
        }

        // react to actual state of the device
        viewModelScope.launch(collectors) {
            zoomLevel.collectLatest { zoomLevelUpdated(device, it) }
        }
    }

    /**
     * Only writes the setting; the device is reached through the collector on cameraZoom started
     * in initZoomLevel.
     */
    fun selectZoomLevel(level: ZoomLevel) {
        settingsController.setCameraZoom(level.zoom)
    }

    /**
     * True both while waiting for the user's answer and after mitigation is active.
     */
    internal val isFlashDisabledDueToOverheat: Boolean
        get() = overheatMitigation.value != OverheatMitigation.NO_ACTIONS

    /**
     * apply() writes in the background, but the in-memory preference changes at once, so
     * isFirstTimeScreenDimmingShown turns true immediately.
     */
    private fun showFirstTimeScreenDimming() {
        firstTimeScreenDimmingMessage.asMutable().value = true
        prefs.edit().putBoolean(
            "pref_mly_key_camera_first_time_screen_dimming", false
        ).apply()
    }

    /**
     * Marks the user's answer; from then on dimming is allowed during capture even when the
     * force-dim setting is off.
     */
    fun severeOverheatActioned() {
        overheatMitigation.asMutable().value =
            OverheatMitigation.THERMAL_MITIGATION_ACTIVE
        checkIsScreenDimEnabled()
    }

    /**
     * Notify view model about PIP state change
     */
    fun updatePipState(newPipState: Boolean) {
        pictureInPicture.asMutable().value = newPipState
        checkIsScreenDimEnabled()
    }

    fun mapStateOverlayClick(state: State) {
        viewModelScope.launch {
            handleStateOverlayClick(state)
        }
    }

    /**
     * Order matters: stored preferences are applied before opening, zoom collectors are bound to
     * the opened device, ViewCamera is emitted before the preview starts, and handleCameraOpened
     * runs in its own coroutine so it does not hold this one.
     */
    fun openCamera(preview: PreviewTextureView) {
        viewModelScope.launch(Dispatchers.Main) {

            deviceWrapper.device?.let {
                it.updateDevicePreferences(getApplication<Application>().applicationContext)
            }
            deviceWrapper.openCamera()
            deviceWrapper.device?.let {
                initZoomLevel(it)
            }
            //Start view camera state
            screenState.asMutable().emit(State.ViewCamera)
            deviceWrapper.startPreview(preview)

            viewModelScope.launch {
                handleCameraOpened()
            }
        }
    }

    /**
     * Manual capture button click handler
     */
    fun manualCaptureClick() {
        AnalyticsManager.analytics.logManualCaptureTriggered()
        if (screenState.value == State.ViewCamera) {
            screenState.asMutable().value = State.ViewManualCaptureCamera
        } else if (screenState.value == State.ViewMap) {
            screenState.asMutable().value = State.ViewManualCaptureMap
        }
        BrisariaLogger.d(TAG, "Manual capture button click")
        deviceWrapper.manualCapture(captureListener)
    }

    /**
     * While the dimming message has not been shown, no mitigation is active and force-dim is on,
     * the first click only shows the message and returns; since that persists the flag, the next
     * click proceeds to the state change.
     */
    fun captureClick(state: State) {
        BrisariaLogger.d(TAG, "capture Button click in state $state")
        if (
            isFirstTimeScreenDimmingShown == false
            && overheatMitigation.value == OverheatMitigation.NO_ACTIONS
            && forceScreenDimSettingEnabled
        ) {
            showFirstTimeScreenDimming()
            return
        }

        // Idle states return early and skip the dim and overheat checks; viewing states start a
        // sequence, capturing states stop it and go back to the matching viewing state.
        when (state) {
            is State.Empty, is State.NoDeviceAvailableState, is State.DeviceAvailable -> {
                // Do nothing
                return
            }

            State.ViewManualCaptureCamera, State.ViewCamera -> {
                if (startSequence()) {
                    screenState.asMutable().value = State.ViewCaptureCamera
                }
            }

            is State.ViewMap, State.ViewManualCaptureMap -> {
                if (startSequence()) {
                    screenState.asMutable().value = State.ViewCaptureMap
                }
            }

            is State.ViewCaptureCamera -> {
                stopSequence()
                screenState.asMutable().value = State.ViewCamera
            }

            is State.ViewCaptureMap -> {
                stopSequence()
                screenState.asMutable().value = State.ViewMap
            }
        }
        // Both checks read the state just set, so an overheat found while starting a capture moves
        // to WAITING_USER_CONFIRMATION at once.
        checkIsScreenDimEnabled()
        checkMitigationOnCriticalOverheat(screenState.value)
    }

    /**
     * stopSequence runs unconditionally, so the end-of-capture analytics event is logged on every
     * call; notifySequenceStopped is launched only if screenState still shows capturing.
     */
    fun checkSequenceStopped() {
        // Just checking if there is still any sequence
        stopSequence()
        // This local shadows the property and keeps the state read at this moment for the launched
        // coroutine.
        val screenState = this.screenState.value
        if (screenState.isInCapture()) {
            // The capture sequence is not running anymore
            viewModelScope.launch {
                notifySequenceStopped(screenState)
            }
        }
    }

    fun organizationsListVisibility(visible: Boolean) {
        viewModelScope.launch {
            organizationSelectionVisible.asMutable().emit(visible)
        }
    }

    fun settingsScreenVisibility(visible: Boolean) {
        settingsScreenVisible.asMutable().value = visible
    }

    fun setChargingPopupShowed() {
        unplugChargerMessageShowed.asMutable().value = true
    }

    /**
     * Resets the per-session counters and start time before the device starts, and always returns
     * true, so callers always switch to the capturing state.
     */
    private fun startSequence(): Boolean {
        startCaptureDurationUpdateJob()
        lastCaptureLocation = null
        distanceCaptured.asMutable().value = 0f
        captureStartTimeMillis = System.currentTimeMillis()
        captureImageCount = 0

        deviceWrapper.startSequence(captureListener)
        AnalyticsManager.analytics.logAutoCaptureStart(
            status = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Thermal status exists only from API 29 (Q); earlier versions report
                // NOT_AVAILABLE.
                powerManager.currentThermalStatus.analyticsToThermalStatus()
            } else {
                Analytics.Companion.ThermalStatus.NOT_AVAILABLE
            }
        )
        return true
    }

    /**
     * The simulation setting takes precedence over the real reading; from API 29, SEVERE and every
     * hotter status count as severe, and earlier versions never report overheat.
     */
    private val overheatState: OverheatState
        get() = when {
            settingsController.simulateSevereOverheat.value == true ->
                OverheatState.SEVERE

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                when (powerManager.currentThermalStatus) {
                    PowerManager.THERMAL_STATUS_SEVERE,
                    PowerManager.THERMAL_STATUS_CRITICAL,
                    PowerManager.THERMAL_STATUS_EMERGENCY,
                    PowerManager.THERMAL_STATUS_SHUTDOWN ->
                        OverheatState.SEVERE

                    else ->
                        OverheatState.NO_OVERHEAT
                }

            else ->
                OverheatState.NO_OVERHEAT
        }

    /**
     * Counters are not reset here, so logAutoCaptureEnd still reports this session's images,
     * duration and distance.
     */
    private fun stopSequence() {
        stopCaptureDurationUpdateJob()
        lastCaptureLocation = null
        deviceWrapper.stopSequence()
        logAutoCaptureEnd()
    }

    private fun logAutoCaptureEnd() {
        AnalyticsManager.analytics.logAutoCaptureEnd(
            images = captureImageCount,
            seconds = ((System.currentTimeMillis() - captureStartTimeMillis) / 1000).toInt(),
            distance = distanceCaptured.value,
            status = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                powerManager.currentThermalStatus.analyticsToThermalStatus()
            } else {
                Analytics.Companion.ThermalStatus.NOT_AVAILABLE
            }
        )
    }

    /**
     * Defaults read the current values, so callers may pass none; the state moves to waiting only
     * during capture while the overheat is severe and mitigation is still NO_ACTIONS, and further
     * severe readings change nothing.
     */
    internal fun checkMitigationOnCriticalOverheat(
        uiState: State = screenState.value,
        severeOverheat: Boolean = overheatState == OverheatState.SEVERE,
        severeUserResponse: OverheatMitigation = overheatMitigation.value
    ) {
        if (!uiState.isInCapture()) {
            return
        }
        if (severeOverheat && severeUserResponse == OverheatMitigation.NO_ACTIONS) {
            overheatMitigation.asMutable().value =
                OverheatMitigation.WAITING_USER_CONFIRMATION
            // Waiting for the user's answer turns dimming off, so the confirmation prompt stays
            // visible.
            checkIsScreenDimEnabled()
        }
    }

    /**
     * Checks the combination of user settings and device status to determine if screen should be dimmed right now
     */
    private fun checkIsScreenDimEnabled() {
        val inCapture = screenState.value.isInCapture()

        // Whether PIP is enabled
        val pipModeEnabled = pictureInPicture.value

        // Value to check if we are waiting for user to consider dim mode while capturing
        val userIsConsideringDimNow: Boolean =
            overheatMitigation.value == OverheatMitigation.WAITING_USER_CONFIRMATION

        // Value we check if user approved dim to be enabled this session
        val userApprovedDimForSession: Boolean =
            (overheatMitigation.value == OverheatMitigation.THERMAL_MITIGATION_ACTIVE)

        // For example, capturing without picture-in-picture with force-dim off and mitigation
        // active gives true; the same case with mitigation waiting for confirmation gives false.
        isScreenDimEnabled.asMutable().value = inCapture &&
                pipModeEnabled.not() &&
                (forceScreenDimSettingEnabled || userApprovedDimForSession) &&
                userIsConsideringDimNow.not()
    }

    /**
     * Check whether user travelled distance changed
     */
    internal fun updatedDistanceCaptured(
        currentLocation: Location?,
        previousLocation: Location?
    ) {
        // distanceTo returns meters; if either location is null the total stays unchanged.
        if (currentLocation != null && previousLocation != null) {
            distanceCaptured.asMutable().value +=
                currentLocation.distanceTo(previousLocation)
        }
    }

    /**
     * Set by startSequence and read by the duration job and by logAutoCaptureEnd.
     */
    private var captureStartTimeMillis: Long = 0L
}
