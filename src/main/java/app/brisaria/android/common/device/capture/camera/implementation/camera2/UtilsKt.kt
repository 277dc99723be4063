/*
 * Builds the Camera2 capture device and keeps its settings in step with the app's default shared
 * preferences. initNewCamera2Device passes a location tracker and an orientation source into a
 * Camera2CaptureDevice, then loads the preferences into it. updateDevicePreferences reloads them
 * later and forces the compass offset.
 */
@file:JvmName("UtilsKt")

package app.brisaria.android.common.device.capture.camera.implementation.camera2

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import app.brisaria.android.common.device.capture.CaptureDevice
import app.brisaria.android.common.device.capture.Configuration
import app.brisaria.android.common.device.capture.camera.CameraException
import app.brisaria.android.common.device.location.LocationTracker
import app.brisaria.android.common.device.location.BrisariaLocationTracker
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.old.activity.Utils
import app.brisaria.android.presentation.common.orientation.BrisariaOrientation
import app.brisaria.android.presentation.common.orientation.Orientation

import com.brisaria.app.R

fun initNewCamera2Device(context: Context): CaptureDevice? {
  val preferences = getPreferences(context)
  val orientation = BrisariaOrientation(context)
  val locationTrack = BrisariaLocationTracker(context)
  // Only CameraException is caught, and other exceptions propagate. The user gets an alert, and if
  // building the alert itself throws, the camera failure is logged instead; in both cases the
  // result is null.
  val captureDevice: CaptureDevice? =
      try {
        createCaptureDevice(locationTrack, orientation, context)
      } catch (e: CameraException) {
        try {
          Utils.buildAlert(context, R.string.unable_to_open_camera, R.string.ok)
        } catch (ee: Exception) {
          BrisariaLogger.w(TAG, "Can't create a Capture device", e)
        }
        null
      }

  // Skipped when creation failed, so callers must handle a null device.
  captureDevice?.readConfiguration(preferences)
  BrisariaLogger.i(TAG,"New capture device created")
  return captureDevice
}

fun CaptureDevice.updateDevicePreferences(context: Context) {
  this.readConfiguration(getPreferences(context))
  // Assigned after readConfiguration, so it overrides any offset that call may set.
  this.configuration.offset = Configuration.Offset.Compass
}

private fun createCaptureDevice(
    locationTrack: LocationTracker,
    orientation: Orientation,
    context: Context
): CaptureDevice = Camera2CaptureDevice(locationTrack, orientation, context)

private fun getPreferences(context: Context): SharedPreferences {
  return PreferenceManager.getDefaultSharedPreferences(context)
}

/**
 * File-level tag, separate from the one in Camera2Configuration's companion object.
 */
private const val TAG = "Camera2Utils"
