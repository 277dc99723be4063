/*
 * Robolectric tests of how captures and their images are stored. The first test goes through the
 * app's provided controllers: it saves images tagged with a location, rotates one, deletes one,
 * then reopens the Room database from its file to read the rows back. The other two tests build
 * MLYCaptureControllerImpl and MLYImageControllerImpl over the app's private image directories.
 * They check what cleanDeletedImages does when image files are missing, and how a capture's size
 * follows its images. Each test sets SoLoader to test mode first, and images are small JPEGs made
 * by jpeg().
 */
package com.brisaria.sdk

import android.location.Location
import androidx.exifinterface.media.ExifInterface
import androidx.room.Room
import app.brisaria.android.domain.controller.MLYControllerProvider
import app.brisaria.android.domain.controller.settings.SettingsControllerImpl
import app.brisaria.android.old.StorageUtils
import app.brisaria.android.presentation.BrisariaApplication
import com.brisaria.sdk.controler.MLYCaptureControllerImpl
import com.brisaria.sdk.controler.MLYImageControllerImpl
import com.brisaria.sdk.database.MLYCapturesDatabase
import com.brisaria.sdk.internal.utils.storage.ImagesFileBasedStore
import com.brisaria.sdk.util.ExifUtils
import com.facebook.soloader.SoLoader
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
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
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class CaptureStorageTest {
    @Before
    fun noNativeLibraryFolder() = SoLoader.setInTestMode()

    // What a camera hands over: a JPEG whose EXIF says it is upright.
    private fun jpeg(): ByteArray {
        val file = File.createTempFile("camera", ".jpg")
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file)
        ExifInterface(file).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
            saveAttributes()
        }
        return file.readBytes().also { file.delete() }
    }

    @Test
    fun capturedImagesAreJpegsWithGpsAndRowsThatOutliveTheDatabase() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // Images go to the app's own storage when shared storage is off.
        SettingsControllerImpl.getInstance().setSharedStorage(false)
        val captureController = MLYControllerProvider.provideMLYCaptureController().value
        val imageController = MLYControllerProvider.provideMLYImageController().value

        val capture = captureController.createCapture("2024_05_01_10_00_00")
        // Three latitude and longitude pairs, one per image; the EXIF check below compares each
        // saved file with the pair at the same index.
        val fixes = listOf(48.8566 to 2.3522, 48.8570 to 2.3530, 48.8575 to 2.3541)
        fixes.forEachIndexed { i, (latitude, longitude) ->
            val location = Location("gps").apply { this.latitude = latitude; this.longitude = longitude }
            // The camera saver tags the bytes the same way before handing them over.
            val tagged = ExifUtils.addLocationToImage(jpeg(), location, 90.0)
            // Each image gets the id "image-i", time 1000 plus i, and the tagged bytes, with the
            // same coordinates passed alongside them.
            imageController.saveImage(capture.id, "image-$i", 1_000L + i, "image_$i.jpg", "image/jpeg",
                tagged, latitude, longitude, 90f, 0)
        }

        assertEquals(listOf(capture.id), captureController.getCaptures().map { it.id })
        val images = imageController.getImages(capture.id)
        assertEquals(3, images.size)
        // Images of a capture must sit in a folder named after the capture, inside the directory
        // the storage utility writes to.
        val captureFolder = File(StorageUtils.getInstance()
            .getImageFileDirectories(BrisariaApplication.appContext, false).directoryToWrite, capture.name)
        images.forEachIndexed { i, image ->
            val file = File(image.path)
            assertEquals(captureFolder, file.parentFile)
            val exif = ExifInterface(file)
            // 1e-5 degrees of tolerance allows for the rounding of coordinates stored in EXIF.
            assertEquals(fixes[i].first, exif.latLong!![0], 1e-5)
            assertEquals(fixes[i].second, exif.latLong!![1], 1e-5)
        }

        // A rotation is written into the file's EXIF and into the row.
        assertTrue(imageController.rotateImage(images[0]))
        assertEquals(90, ExifInterface(images[0].path).rotationDegrees)
        // Deleting one image removes its file and updates the capture.
        assertTrue(imageController.deleteImage(images[2]))
        assertFalse(File(images[2].path).exists())

        // Close the app's database and open the file again.
        BrisariaSdk.mlyCapturesDatabase.close()
        val reopened = Room.databaseBuilder(app, MLYCapturesDatabase::class.java, MLYCapturesDatabase.CAPTURES_DATABASE_NAME)
            .addMigrations(MLYCapturesDatabase.migration_1_2).build()
        val dao = reopened.mlyCapturesDao()
        val row = dao.getCapture(capture.id)!!
        // Three images saved minus one deleted leaves a count of 2.
        assertEquals(2, row.imageCount)
        assertEquals(images[0].path, row.previewImagePath)
        // The first image was rotated by 90 and the second left at 0, so the rows read back as
        // [90, 0].
        assertEquals(listOf(90, 0), dao.getImages(capture.id).map { it.rotationDegrees })

        // A new controller over the capture folder's parent and the reopened DAO deletes the
        // capture: its row, its image rows and its folder.
        MLYCaptureControllerImpl(captureFolder.parentFile, dao).deleteCapture(capture.id)
        assertNull(dao.getCapture(capture.id))
        assertEquals(0, dao.getImages(capture.id).size)
        assertFalse(captureFolder.exists())
        reopened.close()
    }

    @Test
    fun cleaningDropsRowsOfMissingFilesOnlyOnceExpiredUnlessAskedForAll() = runBlocking {
        val directories = StorageUtils.getInstance().getImageFileDirectories(RuntimeEnvironment.getApplication(), false)
        val captureController = MLYCaptureControllerImpl(directories.directoryToWrite)
        val imageController = MLYImageControllerImpl(
            ImagesFileBasedStore(directories.directoriesToScan, directories.directoryToWrite))
        val capture = captureController.createCapture("2024_05_02_09_00_00")
        // An image taken a year ago, one taken now and one whose file stays.
        val now = System.currentTimeMillis()
        // "old" is 365 days older than now, that is 31,536,000,000 ms earlier; "new" and "kept"
        // use the current time.
        listOf("old" to now - 365L * 24 * 60 * 60 * 1000, "new" to now, "kept" to now).forEach { (name, time) ->
            imageController.saveImage(capture.id, name, time, "$name.jpg", "image/jpeg", jpeg(), 1.0, 2.0, 0f, 0)
        }
        // Only the files of "old" and "new" are removed; "kept" keeps its file.
        imageController.getImages(capture.id).filter { it.id != "kept" }.forEach { File(it.path).delete() }

        imageController.cleanDeletedImages(capture.id)
        // By default only expired rows whose files are missing are dropped, so "old" goes and
        // "new" stays.
        assertEquals(listOf("new", "kept"), imageController.getImages(capture.id).map { it.id })
        imageController.cleanDeletedImages(capture.id, cleanOnlyExpired = false)
        // With cleanOnlyExpired set to false, every row whose file is missing goes, leaving only
        // "kept".
        assertEquals(listOf("kept"), imageController.getImages(capture.id).map { it.id })
    }

    @Test
    fun deletingAnImageTakesItsBytesOffTheCaptureAndCleaningDropsACaptureLeftEmpty() = runBlocking {
        val directories = StorageUtils.getInstance().getImageFileDirectories(RuntimeEnvironment.getApplication(), false)
        val captureController = MLYCaptureControllerImpl(directories.directoryToWrite)
        val imageController = MLYImageControllerImpl(
            ImagesFileBasedStore(directories.directoriesToScan, directories.directoryToWrite))
        val capture = captureController.createCapture("2024_05_03_09_00_00")
        listOf("first", "second").forEach { name ->
            imageController.saveImage(capture.id, name, System.currentTimeMillis(), "$name.jpg", "image/jpeg", jpeg(), 1.0, 2.0, 0f, 0)
        }
        val (first, second) = imageController.getImages(capture.id)

        assertTrue(imageController.deleteImage(second))
        // After the second image is deleted, the capture's size must equal the first image's size
        // alone.
        assertEquals(first.sizeInBytes, captureController.getCapture(capture.id)!!.sizeInBytes)
        // The last image's file goes missing: cleaning drops its row and the capture it leaves empty.
        File(first.path).delete()
        imageController.cleanDeletedImages(capture.id, cleanOnlyExpired = false)
        assertNull(captureController.getCapture(capture.id))
    }
}
