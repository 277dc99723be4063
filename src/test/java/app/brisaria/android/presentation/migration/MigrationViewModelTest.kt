/*
 * Checks that a capture kept in the older folder layout is moved into the SDK's capture database
 * when the migration view model is created. The test writes a folder holding a GPX log and two
 * geotagged JPEGs into the app's image directory. It creates the view model through its factory
 * and polls its state, idling the main looper, until migrating stops. It then reads the capture
 * and its images back from the DAO by the key written into the GPX. Finally it checks that a
 * second view model starts without migrating.
 */
package app.brisaria.android.presentation.migration

import android.os.Looper
import androidx.exifinterface.media.ExifInterface
import app.brisaria.android.old.StorageUtils
import com.brisaria.sdk.BrisariaSdk
import com.facebook.soloader.SoLoader
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class MigrationViewModelTest {
    @Before
    fun noNativeLibraryFolder() = SoLoader.setInTestMode()

    // An older version kept a capture as a folder: its GPX log, named after the folder, and its JPEGs.
    private fun writeOldCapture(folder: File, key: String) {
        folder.mkdirs()
        // The sequence key in the GPX extensions is the key the database row is later looked up
        // by. The version string 3.1 is expected back as the capture's app version.
        File(folder, "${folder.name}.gpx").writeText("""
            <?xml version="1.0" encoding="UTF-8" ?>
            <gpx version="1.0" creator="Brisaria Android version 3.1"
              xmlns="http://www.topografix.com/GPX/1/0" xmlns:brisaria="http://www.brisaria.com/GPX/1/0">
              <metadata>
               <time>2020-06-01T10:00:00.000Z</time>
              </metadata>
              <extensions>
                  <brisaria:MAPAppNameString>com.brisaria.app</brisaria:MAPAppNameString>
                  <brisaria:MAPSequenceUUID>$key</brisaria:MAPSequenceUUID>
                  <brisaria:MAPVersionString>3.1</brisaria:MAPVersionString>
              </extensions>
              <trk>
              <trkseg>
                <trkpt lat="52.5200" lon="13.4050"><ele>34.0</ele><time>2020-06-01T10:00:01.000Z</time></trkpt>
                <trkpt lat="52.5201" lon="13.4052"><ele>34.0</ele><time>2020-06-01T10:00:02.000Z</time></trkpt>
              </trkseg>
              </trk>
            </gpx>
        """.trimIndent())
        listOf(52.5200 to 13.4050, 52.5201 to 13.4052).forEachIndexed { i, (latitude, longitude) ->
            val image = File(folder, "2020_06_01_10_00_0${i + 1}_000.jpg")
            ImageIO.write(BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", image)
            ExifInterface(image).apply {
                setLatLong(latitude, longitude)
                // The EXIF direction is a rational, so 9000/100 is 90 degrees, which the migrated
                // headings must equal.
                setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION, "9000/100")
                setAttribute(ExifInterface.TAG_DATETIME, "2020:06:01 10:00:0${i + 1}")
                saveAttributes()
            }
        }
    }

    @Test
    fun oldFileCaptureMovesIntoTheDatabaseWithTheBanner() {
        val app = RuntimeEnvironment.getApplication()
        // Images are written into the directory the storage helper names for writing. The folder
        // path must come back unchanged as the capture's private folder.
        val root = StorageUtils.getInstance().getImageFileDirectories(app, false).directoryToWrite
        writeOldCapture(File(root, "2020_06_01_10_00_00_000"), "old-capture-key")

        val viewModel = MigrationViewModel.Factory(app).create(MigrationViewModel::class.java)
        // Migration is already flagged right after creation, before any main-looper work runs.
        assertTrue(viewModel.uiState.value.isMigrating)
        val deadline = System.currentTimeMillis() + 10_000
        // This polls every 20 ms for at most ten seconds, idling the main looper each round so
        // that state updates posted to it are applied.
        while (viewModel.uiState.value.isMigrating && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // One more idle drains what the last round posted, after which progress must be exactly 1.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(viewModel.uiState.value.isMigrating)
        assertEquals(1f, viewModel.uiState.value.progress)

        val dao = BrisariaSdk.mlyCapturesDatabase.mlyCapturesDao()
        val capture = runBlocking { dao.getCapture("old-capture-key") }!!
        assertEquals(2, capture.imageCount)
        assertEquals("3.1", capture.appVersion)
        assertEquals(File(root, "2020_06_01_10_00_00_000").path, capture.privateFolderPath)
        val images = runBlocking { dao.getImages("old-capture-key") }
        // Images come back in the order written, each within 1e-6 of its EXIF position.
        listOf(52.5200 to 13.4050, 52.5201 to 13.4052).forEachIndexed { i, (latitude, longitude) ->
            assertEquals(latitude, images[i].latitude, 1e-6)
            assertEquals(longitude, images[i].longitude, 1e-6)
        }
        assertEquals(listOf(90f, 90f), images.map { it.heading })

        // The locations are remembered, so the next start asks for nothing.
        assertFalse(MigrationViewModel.Factory(app).create(MigrationViewModel::class.java).uiState.value.isMigrating)
    }
}
