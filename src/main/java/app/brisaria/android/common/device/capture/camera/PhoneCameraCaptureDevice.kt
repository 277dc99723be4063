/*
 * Extends the abstract camera capture device so the preview transform is recomputed whenever a
 * display changes. startPreview runs the parent setup first and then registers the listener on the
 * main looper. stopPreview stops the parent and then unregisters it, so the two calls belong in
 * pairs.
 */
package app.brisaria.android.common.device.capture.camera

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper

import app.brisaria.android.common.device.capture.CaptureDeviceImplementation
import app.brisaria.android.common.device.location.LocationTracker
import app.brisaria.android.presentation.common.orientation.Orientation

abstract class PhoneCameraCaptureDevice protected constructor(
    locationTracker: LocationTracker,
    orientation: Orientation,
    implementation: CaptureDeviceImplementation,
    context: Context
) : AbstractCameraCaptureDevice(locationTracker, orientation, implementation, context) {

    /**
     * Fetched from the context on every access instead of being cached.
     */
    private val displayManager: DisplayManager
        get() = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {
            // no need
        }

        override fun onDisplayRemoved(displayId: Int) {
            // no need
        }

        override fun onDisplayChanged(displayId: Int) {
            // Does nothing while no preview exists. Otherwise it reapplies the transform using the
            // parent's current configuration and preview size.
            preview?.let {
                configurePreviewTransform(it, configuration, previewSize)
            }
        }
    }

    @Throws(CameraException::class)
    override fun startPreview(view: PreviewTextureView?) {
        super.startPreview(view)
        displayManager.registerDisplayListener(displayListener, Handler(Looper.getMainLooper()))
    }

    @Throws(CameraException::class)
    override fun stopPreview() {
        super.stopPreview()
        displayManager.unregisterDisplayListener(displayListener)
    }
}
