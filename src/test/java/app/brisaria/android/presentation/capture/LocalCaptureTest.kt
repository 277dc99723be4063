/*
 * Robolectric tests for a capture kept in the app's own storage. Each test builds one through the
 * SDK's capture and image controllers, drives a controller or dialog view model over it, and then
 * checks the files and database rows left behind. storedCapture writes real JPEGs with orientation
 * and GPS Exif before saving them, so rotation and deletion act on real bytes on disk. Results
 * from background work arrive through the main looper, so until idles that looper over and over
 * while it polls a condition.
 */
package app.brisaria.android.presentation.capture

import android.location.Location
import android.os.Looper
import androidx.exifinterface.media.ExifInterface
import app.brisaria.android.data.captures.local.LocalCapture
import app.brisaria.android.domain.controller.MLYControllerProvider
import app.brisaria.android.domain.controller.capture.CaptureDetailsControllerImpl
import app.brisaria.android.domain.controller.settings.SettingsControllerImpl
import app.brisaria.android.domain.model.capture.EditableCapture
import app.brisaria.android.domain.model.capture.EditableCaptureHandler.CaptureResource
import app.brisaria.android.presentation.dialog.deletecapture.DeleteCaptureDialogViewModel
import app.brisaria.android.presentation.dialog.deleteimage.DeleteLocalImageDialogViewModel
import com.brisaria.sdk.sequence.MLYCapture
import com.brisaria.sdk.util.ExifUtils
import com.facebook.soloader.SoLoader
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class LocalCaptureTest {
    /**
     * Runs before each test and puts SoLoader in test mode, so no native library folder is needed.
     */
    @Before
    fun noNativeLibraryFolder() = SoLoader.setInTestMode()

    /**
     * Both controllers are resolved lazily. Under LazyApplication the application is created only
     * when first asked for, so getApplication is called first to force it before the provider is
     * used.
     */
    private val captures by lazy { RuntimeEnvironment.getApplication(); MLYControllerProvider.provideMLYCaptureController().value }
    private val images by lazy { RuntimeEnvironment.getApplication(); MLYControllerProvider.provideMLYImageController().value }

    /** A capture of [count] upright JPEGs that the SDK stored in the app's own storage. */
    private fun storedCapture(count: Int): MLYCapture = runBlocking {
        // Forces the lazy application before any controller work.
        RuntimeEnvironment.getApplication()
        // With shared storage off, the images go to the app's private storage, which is the case
        // these tests cover.
        SettingsControllerImpl.getInstance().setSharedStorage(false)
        // The name ends with count as its last digit, so captures of different sizes get different
        // names.
        val capture = captures.createCapture("2024_05_01_10_00_0$count")
        repeat(count) { i ->
            val file = File.createTempFile("camera", ".jpg")
            // ImageIO writes a 64 by 48 RGB JPEG whose pixels start all black.
            ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file)
            // Orientation 1 is the normal Exif orientation. It gives a rotation a known starting
            // point, so a rotation must change the file's bytes.
            ExifInterface(file).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "1"); saveAttributes() }
            // Each image sits a thousandth of a degree further north: i = 2 gives latitude
            // 48.8586.
            val location = Location("gps").apply { latitude = 48.8566 + i / 1000.0; longitude = 2.3522 }
            // The location and a heading of 90 are written into the Exif. Timestamps run 1000,
            // 1001 and so on, so no two images share a time.
            images.saveImage(capture.id, "image-$i", 1_000L + i, "image_$i.jpg", "image/jpeg",
                ExifUtils.addLocationToImage(file.readBytes(), location, 90.0), location.latitude, location.longitude, 90f, 0)
        }
        capture
    }

    /**
     * Used because results are posted to the main looper, which only runs when the test idles it.
     */
    private fun until(what: String, condition: () -> Boolean) {
        // Tries up to 400 times. Each try idles the main looper, checks the condition, and sleeps
        // 25 ms if it is false, so a condition gets about 10 seconds of sleep before the
        // AssertionError.
        repeat(400) { shadowOf(Looper.getMainLooper()).idle(); if (condition()) return; Thread.sleep(25) }
        throw AssertionError("timed out waiting for $what")
    }

    @Test
    fun theDetailsHoldTheImagesAndARotationRewritesTheFile() = runBlocking {
        val capture = storedCapture(2)
        val controller = CaptureDetailsControllerImpl.Factory.create(capture.id)
        // loadCapture runs on an IO coroutine, which leaves runBlocking's thread free to poll the
        // resource.
        val loading = launch(Dispatchers.IO) { controller.loadCapture() }
        until("the capture") { controller.captureResource.value is CaptureResource.Ready }
        val details = (controller.captureResource.value as CaptureResource.Ready).capture!!
        assertEquals(2, details.images.size)
        // runBlocking waits for its child coroutines, so the loader is cancelled once its result
        // has been read, leaving nothing for the test to hang on.
        loading.cancel()

        val image = images.getImages(capture.id).first()
        // The bytes are copied before the rotation because the rotated file is read back from the
        // same path.
        val before = File(image.path).readBytes()
        assertTrue(controller.updateCapture(listOf(EditableCapture.Companion.Modifier.Rotate(capture.id, image, EditableCapture.Companion.Modifier.Rotate.Companion.Direction.RIGHT))))
        assertFalse(before.contentEquals(File(image.path).readBytes()))
    }

    @Test
    fun deletingTheCaptureRemovesItsFilesAndRowsBeforeItSaysSo() = runBlocking {
        val capture = storedCapture(2)
        val files = images.getImages(capture.id).map { File(it.path) }
        assertTrue(files.all { it.exists() })
        // The view model is built directly with the application, with no factory.
        val dialog = DeleteCaptureDialogViewModel(RuntimeEnvironment.getApplication())
        // Runs whatever is queued on the main looper before the dialog is used.
        shadowOf(Looper.getMainLooper()).idle()
        var goneWhenTold: Boolean? = null
        // The success callback records whether every file was already gone when it ran. This
        // proves the files go before success is reported, not merely by the end of the test.
        dialog.show(LocalCapture(capture), { goneWhenTold = files.none { it.exists() } }, {})
        dialog.delete()
        until("the deletion") { goneWhenTold != null }

        assertEquals(true, goneWhenTold)
        assertTrue(captures.getCaptures().none { it.id == capture.id })
        assertTrue(images.getImages(capture.id).isEmpty())
    }

    @Test
    fun aDeletedLocalImageLeavesTheOthers() = runBlocking {
        val capture = storedCapture(3)
        // Index 1 is the middle of the three images, so images on both sides must survive.
        val doomed = images.getImages(capture.id)[1]
        val dialog = DeleteLocalImageDialogViewModel.Factory(RuntimeEnvironment.getApplication(), capture.id)
            .create(DeleteLocalImageDialogViewModel::class.java)
        var done: Pair<Boolean, Int>? = null
        dialog.show(listOf(doomed), onDeletionDone = { success, count -> done = success to count })
        dialog.delete()
        until("the image deletion") { done != null }

        // Success, with exactly one image deleted.
        assertEquals(true to 1, done)
        assertFalse(File(doomed.path).exists())
        assertEquals(2, images.getImages(capture.id).size)
        assertNull(images.getImages(capture.id).firstOrNull { it.path == doomed.path })
    }
}
