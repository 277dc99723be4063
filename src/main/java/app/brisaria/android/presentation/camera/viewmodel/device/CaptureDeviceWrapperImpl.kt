/*
 * Wraps one capture device and two sequence captures, an automatic one and a manual one, behind a
 * single interface. openCamera configures and opens the device and registers one sequence listener
 * on both captures. Once the device reports OPENED, a device listener forwards failed and ready
 * images to the one CaptureImageListener set through setCaptureListener. startPreview launches a
 * polling loop that publishes tilt status through deviceStatus and pauses or resumes both captures
 * when that status changes. The isInManualMode flag decides which capture's state
 * autoSequenceState exposes, and stopPreview or disposeCamera cancel the loop.
 */
package app.brisaria.android.presentation.camera.viewmodel.device

import app.brisaria.android.common.device.capture.CaptureDevice
import app.brisaria.android.common.device.capture.camera.CameraException
import app.brisaria.android.common.device.capture.camera.PreviewTextureView
import app.brisaria.android.common.device.capture.capture.CaptureImage
import app.brisaria.android.common.java.asMutable
import app.brisaria.android.common.java.stateFlow
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.presentation.camera.viewmodel.device.CaptureDeviceWrapper.AutoSequenceState
import app.brisaria.android.presentation.camera.viewmodel.device.CaptureDeviceWrapper.CaptureListener
import app.brisaria.android.presentation.camera.viewmodel.device.CaptureDeviceWrapper.Companion.CaptureImageListener
import app.brisaria.android.presentation.camera.viewmodel.device.CaptureDeviceWrapper.DeviceStatus
import app.brisaria.android.presentation.camera.viewmodel.sequence.ManualSequenceCaptureImpl
import app.brisaria.android.presentation.camera.viewmodel.sequence.SequenceCapture
import app.brisaria.android.presentation.camera.viewmodel.sequence.SequenceCaptureImpl
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Both sequence captures default to implementations built on the same captureDevice, so they drive
 * one shared camera.
 */
class CaptureDeviceWrapperImpl(
  private val captureDevice: CaptureDevice,
  private val sequenceCapture: SequenceCapture = SequenceCaptureImpl(captureDevice),
  private val manualSequenceCapture: SequenceCapture = ManualSequenceCaptureImpl(captureDevice)
) : CaptureDeviceWrapper {

  private var captureImageListener: CaptureImageListener? = null
  /**
   * Set to true only when manualCapture starts the manual sequence, and cleared when an automatic
   * sequence starts or stopSequence runs.
   */
  private var isInManualMode: Boolean = false
  /**
   * A SupervisorJob keeps the scope alive when a child fails, and cancelChildren is used rather
   * than cancel, so a later startPreview can launch a new loop in the same scope.
   */
  private val wrapperScope = CoroutineScope(SupervisorJob())
  override val device: CaptureDevice
    get() = captureDevice

  /**
   * Index 0 is the automatic capture and index 1 the manual one; both selectors below depend on
   * this order.
   */
  private val stateFlows =
    arrayOf(sequenceCapture.autoSequenceState, manualSequenceCapture.autoSequenceState)

  // Mirrors the state of the manual capture while in manual mode, otherwise the automatic one
  override val autoSequenceState: StateFlow<AutoSequenceState> =
    stateFlow(
      {
        // Supplies the current value directly, because combine only produces a value after its
        // sources emit.
        val currStateArray = stateFlows.map { flow -> flow.value }.toTypedArray()
        if (isInManualMode) {
          currStateArray[1]
        } else {
          currStateArray[0]
        }
      },
      combine(*stateFlows) {
        // Runs only when one of the two sources emits, so flipping isInManualMode alone does not
        // re-emit until a capture's state changes.
        val currStateArray = it
        if (isInManualMode) {
          currStateArray[1]
        } else {
          currStateArray[0]
        }
      }
    )

  /**
   * Exposed as read-only but created mutable, so loopDeviceStatusCheck can emit through asMutable.
   */
  override val deviceStatus: StateFlow<DeviceStatus> = MutableStateFlow(DeviceStatus.OK)

  /**
   * Compared against the absolute tilt, so both -25 and 25 exceed it, while 20 itself does not.
   */
  private val maxTilt = 20

  private val cameraStateListener =
    object : CaptureDevice.StateListener {
      override fun onStateChanged(
        device: CaptureDevice,
        state: CaptureDevice.State,
        reason: Int
      ) =
        when (state) {
          // The image listener is attached only after the device opens and is detached when it
          // disconnects or is destroyed.
          CaptureDevice.State.OPENED -> device.addCaptureListener(deviceCaptureListener)
          CaptureDevice.State.DISCONNECTED,
          CaptureDevice.State.DESTROYED -> device.removeCaptureListener(deviceCaptureListener)
          else -> Unit
        }
    }

  private val deviceCaptureListener =
    object : CaptureDevice.CaptureListener {
      override fun onCaptureStarted(image: CaptureImage) = Unit
      override fun onCaptureCompleted(image: CaptureImage) = Unit

      // Dropped silently when no CaptureImageListener is set.
      override fun onCaptureFailed(image: CaptureImage, reason: String?) {
        captureImageListener?.onCaptureFailed()
      }

      override fun onImageAvailable(image: CaptureImage) {
        captureImageListener?.onCaptureReady(image)
      }
    }

  private val sequenceCaptureListener =
    object : SequenceCapture.SequenceCaptureListener {

      override fun onForceCaptureSaved() {
        captureImageListener?.onForceCaptureSaved()
      }
    }

  override fun openCamera() {
    BrisariaLogger.d(TAG, "Open Camera")
    val captureSettings = captureDevice.configuration.createCaptureSettings()
    // Shutter sound and capture settings are applied before openCamera so the device opens with
    // them.
    captureDevice.configuration.isShutterSound = false
    captureSettings.maxPixelSize = 30f
    captureDevice.openCamera(
      256,
      captureSettings,
      cameraStateListener
    )
    // The same listener goes on both captures, so a forced capture saved by either reaches the
    // image listener.
    sequenceCapture.addListener(sequenceCaptureListener)
    manualSequenceCapture.addListener(sequenceCaptureListener)
  }

  override fun startPreview(preview: PreviewTextureView) {
    captureDevice.startPreview(preview)
    // Each call launches its own loop on the IO dispatcher, which runs until stopPreview or
    // disposeCamera cancels the scope's children.
    wrapperScope.launch(Dispatchers.IO) { loopDeviceStatusCheck() }
  }

  @Throws(CameraException::class)
  override fun stopPreview() {
    captureDevice.stopPreview()
    wrapperScope.coroutineContext.cancelChildren()
  }

  override fun startSequence(captureListener: CaptureListener): Boolean {
    // A running manual sequence is stopped and the mode flag cleared first, so autoSequenceState
    // switches back to the automatic capture; the result of startCapture is returned.
    return if (manualSequenceCapture.autoSequenceState.value.isStarted) {
      isInManualMode = false
      manualSequenceCapture.stopCapture()
      sequenceCapture.startCapture(captureListener)
    } else sequenceCapture.startCapture(captureListener)
  }

  override fun stopSequence() {
    sequenceCapture.stopCapture()
    isInManualMode = false
    manualSequenceCapture.stopCapture()
  }

  override fun manualCapture(captureListener: CaptureDeviceWrapper.CaptureListener) {
    when {
      // With the automatic sequence running, the shot is taken inside it and captureListener is
      // not used.
      sequenceCapture.autoSequenceState.value.isStarted ->
        sequenceCapture.manualCapture()
      else -> {
        // The manual sequence is started only on the first call; later calls just trigger another
        // capture.
        if (!manualSequenceCapture.autoSequenceState.value.isStarted) {
          isInManualMode = true
          manualSequenceCapture.startCapture(captureListener)
        }
        manualSequenceCapture.manualCapture()
      }
    }
  }

  override fun disposeCamera() {
    BrisariaLogger.d(TAG, "Disposing the camera")
    // The sequences stop and the image listener is dropped before the loop and device shut down; a
    // CameraException is only logged, and the steps after it are skipped.
    try {
      stopSequence()
      captureImageListener = null
      wrapperScope.coroutineContext.cancelChildren()
      captureDevice.stopPreview()
      captureDevice.close()
      device.removeCaptureListener(deviceCaptureListener)
      sequenceCapture.removeListener(sequenceCaptureListener)
      manualSequenceCapture.removeListener(sequenceCaptureListener)
    } catch (ex: CameraException) {
      BrisariaLogger.i(TAG, "Exception while disposing the camera", ex)
    }
  }

  override fun setCaptureListener(captureImageListener: CaptureImageListener?) {
    this.captureImageListener = captureImageListener
  }

  // Periodically checks the device tilt and pauses both captures while it is out of range
  private suspend fun loopDeviceStatusCheck() {
    while (true) {
      val orientation = captureDevice.orientation
      var currentStatus = DeviceStatus.OK
      // For example, a tilt of 15 in landscape stays OK, while any portrait orientation gives TILT
      // whatever the tilt.
      if (abs(orientation.deviceTilt.value) > maxTilt ||
          orientation.deviceOrientation.isAnyPortrait()
      ) {
        currentStatus = currentStatus.selectByPriority(DeviceStatus.TILT)
      }
      // Acting only on a change avoids pausing or resuming the captures on every 300 ms tick.
      if (deviceStatus.value != currentStatus) {
        if (DeviceStatus.OK == currentStatus) {
          sequenceCapture.resumeCapture()
          manualSequenceCapture.resumeCapture()
        } else {
          sequenceCapture.pauseCapture()
          manualSequenceCapture.pauseCapture()
        }
        BrisariaLogger.v(TAG, "Device status $currentStatus")
        deviceStatus.asMutable().emit(currentStatus)
      }
      delay(DEVICE_STATUS_CHECK_DELAY)
    }
  }

  companion object {
    private const val TAG = "CaptureDeviceWrapper"
    private const val DEVICE_STATUS_CHECK_DELAY = 300L
  }
}
