package app.brisaria.android.common.device.capture

/*
 * Stand-in for the phone's back camera under Robolectric (test only). Robolectric's camera
 * shadows open the device and configure sessions, but their session takes no picture and their
 * ImageReader hands out images without pixels. Here a still request takes a real picture: after an
 * exposure time the session reports the start of exposure, the request's JPEG reader receives an
 * image whose only plane holds JPEG bytes encoded by android.graphics.Bitmap.compress at the
 * request's JPEG quality, and the session reports the result with the request's AF and AWB modes.
 * The camera zooms from 0.5 (a wide lens) to 10; the session keeps its last repeating (preview) request.
 * Use it with @Config(shadows = [StandInCameraDevice::class, StandInCaptureSession::class,
 * StandInImageReader::class]) and StandInCamera.addBackCamera(context).
 */

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Range
import android.util.Size
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraDeviceImpl
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.shadows.TotalCaptureResultBuilder

object StandInCamera {
    /** Adds a back camera that takes JPEG pictures of [size] and previews at the same size. */
    fun addBackCamera(context: Context, id: String = "0", size: Size = Size(640, 480)) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = Shadow.extract<ShadowCameraCharacteristics>(characteristics)
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
            intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
            intArrayOf(CameraCharacteristics.CONTROL_AF_MODE_AUTO, CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE))
        shadow.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(0.5f, 10f))
        shadow.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, intArrayOf(CameraCharacteristics.CONTROL_AWB_MODE_AUTO))
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(StreamConfigurationMap.HAL_PIXEL_FORMAT_BLOB, size).addOutputSize(size).build())
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
    }
}

/** Robolectric's camera device, which also takes a null handler as the calling thread's looper, as a camera does. */
@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl")
class StandInCameraDevice : ShadowCameraDeviceImpl() {
    @Implementation
    override fun createCaptureSession(outputs: List<android.view.Surface>, callback: CameraCaptureSession.StateCallback, handler: Handler?) =
        super.createCaptureSession(outputs, callback, handler ?: Handler(Looper.myLooper()!!))
}

/** Robolectric's capture session, whose still requests take a picture after the exposure time. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
class StandInCaptureSession : ShadowCameraCaptureSessionImpl() {
    @RealObject
    private lateinit var session: CameraCaptureSession

    @Implementation
    override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        val frame = frames.incrementAndGet()
        val callbacks = handler ?: Handler(Looper.myLooper()!!)
        val exposureNanos = request.get(CaptureRequest.SENSOR_EXPOSURE_TIME) ?: FRAME_NANOS
        sensor.schedule({
            val timestamp = SystemClock.elapsedRealtimeNanos() + frame
            callbacks.post { callback?.onCaptureStarted(session, request, timestamp, frame) }
            request.targets.forEach { StandInImageReader.of(it)?.takePicture(request, timestamp, frame) }
            val result = TotalCaptureResultBuilder.newBuilder()
            request.get(CaptureRequest.CONTROL_AF_MODE)?.let { result.set(CaptureResult.CONTROL_AF_MODE, it) }
            request.get(CaptureRequest.CONTROL_AWB_MODE)?.let { result.set(CaptureResult.CONTROL_AWB_MODE, it) }
            callbacks.post { callback?.onCaptureCompleted(session, request, result.build()) }
        }, exposureNanos, TimeUnit.NANOSECONDS)
        return frame.toInt()
    }

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        preview = request
        return super.setRepeatingRequest(request, callback, handler)
    }

    companion object {
        /** The last preview request that a session was given. */
        @Volatile
        var preview: CaptureRequest? = null
        private const val FRAME_NANOS = 33_000_000L
        private val frames = AtomicLong()
        private val sensor = Executors.newSingleThreadScheduledExecutor { Thread(it, "StandInCameraSensor").apply { isDaemon = true } }
    }
}

/** Robolectric's ImageReader, handing out the JPEG images that the stand-in session takes. */
@Implements(ImageReader::class)
class StandInImageReader : ShadowImageReader() {
    @RealObject
    private lateinit var reader: ImageReader
    private val images = java.util.concurrent.LinkedBlockingQueue<Image>()
    private var listener: ImageReader.OnImageAvailableListener? = null
    private var handler: Handler? = null

    @Implementation
    protected fun setOnImageAvailableListener(listener: ImageReader.OnImageAvailableListener?, handler: Handler?) {
        this.listener = listener
        this.handler = handler ?: Handler(Looper.myLooper()!!)
        synchronized(readers) { readers.add(this) }
    }

    @Implementation
    protected fun acquireNextImage(): Image? = images.poll()

    fun takePicture(request: CaptureRequest, timestamp: Long, frame: Long) {
        val bitmap = Bitmap.createBitmap(reader.width, reader.height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.rgb((frame * 40 % 256).toInt(), 128, 200))
        val jpeg = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, request.get(CaptureRequest.JPEG_QUALITY)?.toInt() ?: 95, jpeg)
        images.add(JpegImage(jpeg.toByteArray(), reader.width, reader.height, timestamp))
        handler?.post { listener?.onImageAvailable(reader) }
    }

    companion object {
        private val readers = ArrayList<StandInImageReader>()

        fun of(surface: android.view.Surface) = synchronized(readers) { readers.lastOrNull { it.reader.surface == surface } }

        @Resetter
        @JvmStatic
        fun reset() = synchronized(readers) { readers.clear() }
    }
}

/** A JPEG picture: one plane holding the encoded file, as a camera's JPEG ImageReader gives. */
class JpegImage(private val jpeg: ByteArray, private val width: Int, private val height: Int, private val timestamp: Long) : Image() {
    override fun getFormat() = ImageFormat.JPEG
    override fun getWidth() = width
    override fun getHeight() = height
    override fun getTimestamp() = timestamp
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
        private val buffer = ByteBuffer.wrap(jpeg)
        override fun getRowStride() = 0
        override fun getPixelStride() = 0
        override fun getBuffer(): ByteBuffer = buffer
    })
    override fun close() {}
}
