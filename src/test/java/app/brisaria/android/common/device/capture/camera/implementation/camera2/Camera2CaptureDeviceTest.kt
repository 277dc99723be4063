/*
 * Drives a Camera2 capture device under Robolectric, with the camera device, capture session and
 * image reader served by the shadows named in @Config. A test grants the camera and fine-location
 * permissions, adds a back camera and opens the device for JPEG. It then starts a preview on a
 * laid-out texture view, fires the surface callback by hand and idles the main looper; only after
 * that does it capture or reopen. The checks cover the states the listener receives, the image and
 * location attached to a capture, the timeout on a second open, and that no device exists without
 * a back camera.
 */
package app.brisaria.android.common.device.capture.camera.implementation.camera2

import android.Manifest
import android.app.Application
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import app.brisaria.android.common.device.capture.CaptureDevice
import app.brisaria.android.common.device.capture.StandInCamera
import app.brisaria.android.common.device.capture.StandInCameraDevice
import app.brisaria.android.common.device.capture.StandInCaptureSession
import app.brisaria.android.common.device.capture.StandInImageReader
import app.brisaria.android.common.device.capture.camera.PreviewTextureView
import app.brisaria.android.common.device.capture.capture.CaptureImage
import app.brisaria.android.common.device.capture.capture.CaptureProperties
import app.brisaria.android.common.device.capture.capture.CaptureSettings
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [StandInCameraDevice::class, StandInCaptureSession::class, StandInImageReader::class])
class Camera2CaptureDeviceTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds a GPS-provider Location with the current time and 4 m accuracy; only latitude and
     * longitude are compared later.
     */
    private fun fix(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        accuracy = 4f
        time = System.currentTimeMillis()
    }

    @Test
    fun aCaptureHandsOnARealJpegWithTheLocationOfTheFix() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        // Without a back camera, initNewCamera2Device gives null, as the last test shows.
        StandInCamera.addBackCamera(app)
        val device = initNewCamera2Device(app)!!
        val states = ArrayList<CaptureDevice.State>()
        device.openCamera(ImageFormat.JPEG, CaptureSettings(), object : CaptureDevice.StateListener {
            override fun onStateChanged(device: CaptureDevice, state: CaptureDevice.State, reason: Int) { states.add(state) }
        })
        val view = PreviewTextureView(app).apply { layout(0, 0, 1280, 720) }
        device.startPreview(view)
        // The surface callback is called directly with a new SurfaceTexture of the 1280x720
        // layout, so the preview has a surface.
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 1280, 720)
        // The fix is sent before the capture so that its coordinates can appear in the captured
        // image's properties.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix(52.52, 13.40))
        shadowOf(Looper.getMainLooper()).idle()

        // poll waits up to ten seconds for the image and gives null on timeout, which the !! turns
        // into a test failure.
        val images = LinkedBlockingQueue<CaptureImage>()
        device.addCaptureListener(object : CaptureDevice.CaptureListener {
            override fun onCaptureStarted(image: CaptureImage) {}
            override fun onImageAvailable(image: CaptureImage) { images.add(image) }
            override fun onCaptureCompleted(image: CaptureImage) {}
            override fun onCaptureFailed(image: CaptureImage, reason: String?) {}
        })
        device.startSequence(CaptureProperties().apply { storageDirectory = app.filesDir })
        device.capture("image-1")
        val image = images.poll(10, TimeUnit.SECONDS)!!

        // Exactly OPENING then OPENED: any ERROR or other state during preview and capture fails
        // the test.
        assertEquals(listOf(CaptureDevice.State.OPENING, CaptureDevice.State.OPENED), states)
        // The first plane holds the JPEG bytes; they are copied out and decoded, and undecodable
        // data gives a null bitmap, so reading its width fails.
        val buffer = image.data!!.planes[0].buffer
        val jpeg = ByteArray(buffer.remaining()).also { buffer.get(it) }
        val picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // One list comparison checks the id, a 640x480 decoded size and the fix's 52.52, 13.40
        // together.
        assertEquals(listOf("image-1", 640, 480, 52.52, 13.40), listOf(image.id, picture.width, picture.height, image.properties.location!!.latitude, image.properties.location!!.longitude))
        device.destroy()
    }

    @Test
    fun aCameraClosedRightAfterItsDisconnectStillOpensOnlyOnceAtATime() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        StandInCamera.addBackCamera(app)
        val device = initNewCamera2Device(app)!!
        val states = ArrayList<Pair<CaptureDevice.State, Int>>()
        val listener = object : CaptureDevice.StateListener {
            override fun onStateChanged(device: CaptureDevice, state: CaptureDevice.State, reason: Int) { states.add(state to reason) }
        }
        val view = PreviewTextureView(app).apply { layout(0, 0, 1280, 720) }
        // One full open with the same steps as the first test: open, preview, surface callback,
        // then idle.
        fun open() {
            device.openCamera(ImageFormat.JPEG, CaptureSettings(), listener)
            device.startPreview(view)
            view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 1280, 720)
            shadowOf(Looper.getMainLooper()).idle()
        }
        open()
        shadowOf(app.getSystemService(CameraManager::class.java)).triggerDisconnect()
        // Only the disconnect runs before the close; the camera's onClosed comes after it.
        shadowOf(Looper.getMainLooper()).runOneTask()
        // The close runs while the disconnected camera has not yet reported onClosed.
        device.close()
        // Idling runs the pending onClosed and the rest of the close before reopening.
        shadowOf(Looper.getMainLooper()).idle()
        open()
        // The second open, with the first camera still open, waits for its permit and times out.
        open()

        // Each state is recorded with its reason, so this checks ERROR together with the timeout
        // code as the last report.
        assertEquals(CaptureDevice.State.ERROR to CaptureDevice.Error.ERROR_CAMERA_TIMEOUT.code, states.last())
        device.destroy()
    }

    @Test
    fun noDeviceWithoutABackCamera() {
        // With no camera added, the factory gives null instead of a device.
        assertNull(initNewCamera2Device(app))
    }
}
