/*
 * Reads one camera's static Camera2 characteristics and exposes them through the shared
 * Configuration contract. The constructor fetches the characteristics once and fails if the
 * capability list or the stream map is missing. The init block then registers the supported focus
 * modes, white-balance modes and focus calibration with the base class. Later queries for zoom
 * range, output sizes, preview rotation and capabilities read that same cached object on demand,
 * translating Camera2 integer constants into the app's enums through lookup tables.
 */
package app.brisaria.android.common.device.capture.camera.implementation.camera2

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.StreamConfigurationMap
import android.os.Build
import android.util.Range
import android.util.Size

import app.brisaria.android.common.device.capture.Configuration
import app.brisaria.android.common.device.capture.Dimension
import app.brisaria.android.common.device.capture.capture.CaptureSettings.AFMode
import app.brisaria.android.common.device.capture.capture.CaptureSettings.AWBMode
import app.brisaria.android.common.logger.BrisariaLogger

class Camera2Configuration(cameraManager: CameraManager, id: String) :
    Configuration() {

  companion object {
    private const val TAG = "Camera2Configuration"
  }

  /**
   * Translates Camera2 autofocus constants into AFMode; any reported mode not listed here looks up
   * as null.
   */
  private val existingAfModes =
      HashMap<Int, AFMode>().apply {
        put(CameraCharacteristics.CONTROL_AF_MODE_OFF, AFMode.FIXED)
        put(CameraCharacteristics.CONTROL_AF_MODE_AUTO, AFMode.AUTO)
        put(CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE, AFMode.CONTINUOUS_PICTURE)
        put(CameraCharacteristics.CONTROL_AF_MODE_EDOF, AFMode.EDOF)
      }

  /**
   * Same translation for white-balance constants into AWBMode, with the same null result for
   * unlisted values.
   */
  private val existingAwbModes =
      HashMap<Int, AWBMode>().apply {
        put(CameraCharacteristics.CONTROL_AWB_MODE_AUTO, AWBMode.AUTO)
        put(CameraCharacteristics.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT, AWBMode.CLOUDY_DAYLIGHT)
        put(CameraCharacteristics.CONTROL_AWB_MODE_DAYLIGHT, AWBMode.DAYLIGHT)
        put(CameraCharacteristics.CONTROL_AWB_MODE_FLUORESCENT, AWBMode.FLUORESCENT)
        put(CameraCharacteristics.CONTROL_AWB_MODE_INCANDESCENT, AWBMode.INCANDESCENT)
        put(CameraCharacteristics.CONTROL_AWB_MODE_OFF, AWBMode.OFF)
        put(CameraCharacteristics.CONTROL_AWB_MODE_SHADE, AWBMode.SHADE)
        put(CameraCharacteristics.CONTROL_AWB_MODE_TWILIGHT, AWBMode.TWILIGHT)
        put(CameraCharacteristics.CONTROL_AWB_MODE_WARM_FLUORESCENT, AWBMode.WARM_FLUORESCENT)
      }

  /**
   * Only MANUAL_SENSOR has a mapping, so isSupported can return true for no other capability.
   */
  private val existingCapabilities =
      HashMap<Capabillities, Int>().apply {
        put(Capabillities.MANUAL_SENSOR, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR)
      }

  /**
   * Fetched once at construction; every property and method below reads from this snapshot.
   */
  private val characteristics = cameraManager.getCameraCharacteristics(id)

  /**
   * A missing capability list or stream map throws IllegalStateException from the constructor, so
   * no instance exists without both.
   */
  private val capabilities =
      characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
          ?: error("Unknown camera capabilities")

  private val configurationMap: StreamConfigurationMap =
      characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
          ?: error("Unknown scale stream configs map")

  /**
   * Computed without locking on the first read of isOisSupported; it is true only when the lens
   * lists the ON stabilization mode, and false when the key is absent.
   */
  private val opticalStabilization: Boolean by
      lazy(LazyThreadSafetyMode.NONE) {
        characteristics
            .get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION)
            ?.let {
              val isSupported =
                  it.contains(CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_ON)
              BrisariaLogger.d(TAG, "Optical stabilization supported")
              isSupported
            }
            ?: false
      }

  /**
   * Property initializers run in declaration order before this block, so the mode maps and
   * characteristics must stay declared above it or they would still be null here.
   */
  init {
    readCameraParameters()
  }

  /**
   * Defaults to 0 when the key is absent.
   */
  override val sensorOrientation get() =
      characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0

  /** Get the zoom range supported by the camera */
  override val zoomRange: Range<Float> get() {

    // The zoom-ratio range key exists only from API 30, so older devices and a missing value both
    // report a fixed 1x range.
    val isZoomSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    return if (isZoomSupported) {
      characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE) ?: Range(1.0F, 1.0F)
    } else {
      Range(1.0F, 1.0F)
    }
  }

  override val minFocusDistance get() =
      characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0F

  override fun getPreviewRotation(displayRotation: Int): Int {

    val cameraOrientation = sensorOrientation

    // Front-facing lenses rotate the other way; unknown facing is treated as back
    val sign =
        if (characteristics.get(CameraCharacteristics.LENS_FACING) ==
            CameraCharacteristics.LENS_FACING_FRONT) 1 else -1
    // Example: with a sensor at 90 and a display at 90, a front lens gives (90-90+360)%360 = 0 and
    // a back lens gives (90+90+360)%360 = 180. Adding 360 keeps the left operand non-negative
    // before the modulo.
    return (cameraOrientation - displayRotation * sign + 360) % 360
  }

  /**
   * Each reported mode goes through the lookup table, so an unmapped constant reaches
   * addSupportedFocusMode as null.
   */
  private fun addSuportedAFModes(afmodes: IntArray) {
    afmodes.forEach { addSupportedFocusMode(existingAfModes[it]) }
  }

  private fun addSuportedAWBModes(awbmodes: IntArray) {
    awbmodes.forEach { addSupportedAWBMode(existingAwbModes[it]) }
  }

  private fun readCameraParameters() {

    // The !! makes the constructor throw NullPointerException if the device omits either mode
    // list.
    addSuportedAFModes(characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)!!)

    addSuportedAWBModes(characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES)!!)

    // When this key is absent, the calibration keeps whatever value the base class holds.
    characteristics.get(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION)?.apply {
      focusCalibration = FocusCalibration.getFocusCalibration(this)
    }
  }

  /**
   * Linear scan over the capability list; an empty array gives false.
   */
  private fun containsKey(keys: IntArray, key: Int): Boolean {
    keys.forEach {
      if (it == key) return true
    }
    return false
  }

  override fun isSupported(capability: Capabillities): Boolean {

    // A mapped capability is checked against the device's list; an unmapped one falls through to
    // the log and returns false.
    existingCapabilities[capability]?.let { return containsKey(capabilities, it) }

    BrisariaLogger.d(TAG, "Could not find capability $capability")

    return false
  }

  override val isOisSupported: Boolean get() {
    return opticalStabilization
  }

  override fun getOutputSizes(outputFormat: Int): ArrayList<Dimension> {

    val availableSizes = ArrayList<Size>()

    // High-resolution sizes come first in the result, followed by the regular ones; a null from
    // either call adds nothing.
    availableSizes.addAll(configurationMap.getHighResolutionOutputSizes(outputFormat) ?: emptyArray())

    availableSizes.addAll(configurationMap.getOutputSizes(outputFormat) ?: emptyArray())

    return availableSizes.toTypedArray().toDimensionArray()
  }

  override val previewSizes: List<Dimension> get() {
    // These are the sizes usable with a SurfaceTexture output; the !! throws if the map returns
    // null.
    val sizes = configurationMap.getOutputSizes(SurfaceTexture::class.java)!!
    return sizes.toDimensionArray()
  }

  /**
   * Copies width and height into the app's Dimension type and keeps the array order.
   */
  private fun Array<Size>.toDimensionArray(): ArrayList<Dimension> {
    return ArrayList<Dimension>().also { list ->
      forEach { list.add(Dimension(width = it.width, height = it.height)) }
    }
  }
}
