/*
 * Switches the camera screen to a new capture device, or to none. It disposes the previous camera
 * and cancels the collectors started for the old device, then wraps the new one and republishes
 * screen state, tilt, status and orientation. All collectors for one view model share a single Job
 * stored in a weak map keyed by that view model, so the next call can cancel them together. A null
 * device resets the published flows to defaults. Otherwise a capture listener drives distance
 * tracking and the shutter flash.
 */
package app.brisaria.android.presentation.camera.viewmodel

import androidx.lifecycle.viewModelScope
import app.brisaria.android.common.device.capture.CaptureDevice
import app.brisaria.android.common.device.capture.capture.CaptureImage
import app.brisaria.android.common.java.asMutable
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.presentation.camera.viewmodel.device.CaptureDeviceWrapper
import app.brisaria.android.presentation.camera.viewmodel.model.State
import app.brisaria.android.presentation.common.orientation.Orientation
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import java.util.WeakHashMap
import kotlin.math.abs

/**
 * Weak keys let an entry go once its view model is no longer strongly reachable elsewhere.
 */
private val deviceCollectors = WeakHashMap<CameraScreenViewModel, Job>()

@Suppress("NestedBlockDepth")
internal suspend fun CameraScreenViewModel.captureDeviceChanged(device: CaptureDevice?) {
    BrisariaLogger.d("CameraScreenViewModel", "New device ${device?.name}")
    // Teardown comes first so flows from the old device cannot overwrite state published for the
    // new one.
    deviceWrapper.disposeCamera()
    deviceCollectors.remove(this)?.cancel()
    val wrapper = CaptureDeviceWrapper.wrapDevice(device)
    deviceWrapper = wrapper
    if (device == null) {
        screenState.asMutable().emit(State.NoDeviceAvailableState)
        deviceTilted.asMutable().emit(false)
        deviceStatus.asMutable().emit(CaptureDeviceWrapper.DeviceStatus.OK)
        deviceOrientation.asMutable().value = Orientation.DeviceOrientation.UNKNOWN
    } else {
        wrapper.setCaptureListener(object : CaptureDeviceWrapper.Companion.CaptureImageListener() {
            override fun onCaptureReady(image: CaptureImage) {
                checkMitigationOnCriticalOverheat()
                updatedDistanceCaptured(
                    image.properties.location,
                    lastCaptureLocation
                )
                // This is assigned only after the distance update, which needs the previous
                // location.
                lastCaptureLocation = image.properties.location
                // The flash fires only when the animation setting is explicitly true and no
                // overheat mitigation is active.
                if (settingsController.flashAnimation.value == true && !isFlashDisabledDueToOverheat) {
                    shutterEventFlow.asMutable().value = CameraScreenViewModel.ShutterEvent.Flash()
                }
            }

            override fun onForceCaptureSaved() {
                // Flash on a forced save only when the regular flash animation setting is off.
                if (settingsController.flashAnimation.value != true && !isFlashDisabledDueToOverheat) {
                    shutterEventFlow.asMutable().value = CameraScreenViewModel.ShutterEvent.Flash()
                }
            }
        })
        screenState.asMutable().emit(State.DeviceAvailable)
        // As a child of the view model's job, it is cancelled with viewModelScope and can also be
        // cancelled alone on the next device change.
        val collectors = Job(viewModelScope.coroutineContext[Job])
        deviceCollectors[this@captureDeviceChanged] = collectors
        viewModelScope.launch(collectors) {
            wrapper.deviceStatus.collectLatest { status ->
                deviceStatus.asMutable().emit(status)
            }
        }
        viewModelScope.launch(collectors) {
            device.orientation.deviceTilt.collectLatest { tilt ->
                val shouldRecord = abs(tilt) > maxTilt
                // This emits only when the tilted state flips. With maxTilt 10, tilts of -12 and
                // then 15 are both tilted, so only the first emits.
                if (deviceTilted.value != shouldRecord) {
                    deviceTilted.asMutable().emit(shouldRecord)
                }
            }
        }
        viewModelScope.launch(collectors) {
            device.orientation.deviceOrientationFlow.collectLatest { orientation ->
                deviceOrientation.asMutable().value = orientation
            }
        }
        settingsController.setInfinityFocusAvailability(device.isFocusDistanceSupported)
    }
}
