/*
 * Runs the nav host's local capture screens on Robolectric against captures that the SDK stores on
 * the device. LocalCaptureScreensBase starts the app as a guest with no captures and builds
 * captures of small JPEGs through the SDK controllers. It also provides helpers to open the host
 * at a route, count nodes by description and read back files and rotations. Each subclass holds
 * one test, which drives the screens by clicks and navigation calls. The test then checks the
 * SDK's rows, the image files, or what left the app through an intent or MediaStore.
 */
package app.brisaria.android.presentation.capture

import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.location.Location
import android.provider.MediaStore
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import app.brisaria.android.domain.controller.MLYControllerProvider
import app.brisaria.android.domain.controller.settings.SettingsControllerImpl
import app.brisaria.android.domain.controller.userstate.UserStateControllerImpl
import app.brisaria.android.presentation.authentication.ScreenNodes
import app.brisaria.android.presentation.authentication.startTheApp
import app.brisaria.android.presentation.blockedaddress.clickDescribed
import app.brisaria.android.presentation.capture.map.LocalCaptureDetailsMapViewModel
import app.brisaria.android.presentation.formatDate
import app.brisaria.android.presentation.navigation.BrisariaNavHost
import com.brisaria.sdk.controler.MLYImageControllerImpl
import com.brisaria.sdk.internal.utils.storage.ImagesFileBasedStore
import com.brisaria.sdk.sequence.MLYCapture
import com.brisaria.sdk.util.ExifUtils
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import localserver.LocalServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** The local capture screens from the nav host, on captures that the SDK stored on the device; each job runs in a
 * class (a fresh JVM) of its own, as the app's singletons outlive a test. */
abstract class LocalCaptureScreensBase {
    /**
     * A JUnit rule, so JUnit applies it around each test method.
     */
    @get:Rule
    val local = LocalServerRule()

    protected val captures by lazy { MLYControllerProvider.provideMLYCaptureController().value }
    protected val images by lazy { MLYControllerProvider.provideMLYImageController().value }
    /**
     * Set inside the composition in app(), so it can be used only after app has been called.
     */
    protected lateinit var nav: NavHostController

    @Before
    fun aGuestWithoutCaptures() = runBlocking {
        startTheApp()
        UserStateControllerImpl.startTrialUsage()
        // Deletes every capture the SDK still holds, so each test sees only what it stores itself.
        captures.getCaptures().forEach { captures.deleteCapture(it.id) }
    }

    /** A capture of [count] upright JPEGs with their place, stored by the SDK in the app's own storage. */
    protected fun storedCapture(count: Int): MLYCapture = runBlocking {
        // Shared storage is turned off first, so the images land in the app's own storage.
        SettingsControllerImpl.getInstance().setSharedStorage(false)
        // The name ends in count, a single digit for the counts used here.
        val capture = captures.createCapture("2024_05_01_10_00_0$count")
        repeat(count) { i ->
            val file = File.createTempFile("camera", ".jpg")
            // A black 64×48 RGB image written as a JPEG by ImageIO, then given EXIF orientation 1,
            // which is upright.
            ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file)
            ExifInterface(file).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "1"); saveAttributes() }
            // Each image lies 0.001 degrees further north: image 0 at 48.8566, image 1 at 48.8576.
            val location = Location("gps").apply { latitude = 48.8566 + i / 1000.0; longitude = 2.3522 }
            // The value 1_000L + i is what the screens later show through formatDate, so
            // formatDate(1_001L) identifies image 1. The saved bytes are those returned by
            // ExifUtils with the location added, not the plain file.
            images.saveImage(capture.id, "image-$i", 1_000L + i, "image_$i.jpg", "image/jpeg",
                ExifUtils.addLocationToImage(file.readBytes(), location, 90.0), location.latitude, location.longitude, 90f, 0)
        }
        capture
    }

    /**
     * Composes the nav host at start with a no-op first argument and keeps its controller in nav.
     * It then idles once so that the first frame is laid out.
     */
    protected fun app(start: String) = ScreenNodes {
        nav = rememberNavController()
        BrisariaNavHost({ _, _, _ -> }, Modifier, start, null, nav)
    }.apply { idle() }

    /** The app at the homepage, then [capture]'s details, once they show its date. */
    protected fun details(capture: MLYCapture) = app("homepage_route").apply {
        // Navigates through nav rather than by a click, then waits until the capture's formatted
        // lastModified appears.
        nav.navigateToLocalCaptureDetails(capture.id)
        waitFor("the details") { has(formatDate(capture.lastModified)) }
    }

    /**
     * Counts nodes whose content description contains the text: two tiles described "Selected
     * image" give 2.
     */
    protected fun ScreenNodes.described(description: String) =
        all().count { description in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    /**
     * Only the part before the first slash: "local_capture_details_route/abc" gives
     * "local_capture_details_route". It is null when no destination is current.
     */
    protected val route get() = nav.currentDestination?.route?.substringBefore('/')

    /** The images' files and their rows' rotation, path by path. */
    protected fun stored(capture: MLYCapture) =
        runBlocking { images.getImages(capture.id) }.associate { it.path to (File(it.path).readBytes().toList() to it.rotationDegrees) }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h2400dp")
class LocalCaptureDetailsTest : LocalCaptureScreensBase() {
    @Test
    fun aTappedLocalCaptureOpensItsDetailsWithItsImages() {
        storedCapture(2)
        val screen = app("homepage_route")
        // Waits until the homepage lists the capture by its image count before clicking it.
        screen.waitFor("the device capture") { screen.has("2 images") }
        screen.click("2 images")

        assertEquals("local_capture_details_route", route)
        // single() also confirms that the Before step left only this capture.
        screen.waitFor("the capture's date") { screen.has(formatDate(runBlocking { captures.getCaptures() }.single().lastModified)) }
        screen.clickDescribed("Edit")
        screen.click("Select all")
        // Both images count as selected after Select all, and the button then reads Deselect all.
        assertEquals(2, screen.described("Selected image"))
        assertTrue(screen.has("Deselect all"))
    }

    @Test
    fun anImageSharedFromItsScreenGoesOutAsItsFile() {
        // Kept in the app's own files, which its FileProvider shares (shared storage goes through the media scanner).
        val screen = app("homepage_route")
        SettingsControllerImpl.getInstance().setSharedStorage(false)
        // Shared storage is turned off after the app starts, and the wait holds until the image
        // controller's store is file-based, before any image is saved.
        screen.waitFor("the app's own storage") { (MLYControllerProvider.provideMLYImageController().value as MLYImageControllerImpl).imageSaveDataStore is ImagesFileBasedStore }
        val capture = storedCapture(2)
        // Index 1, the second image, is the one the edit route opens below.
        val file = File(runBlocking { images.getImages(capture.id) }[1].path)
        nav.onLocalCaptureEditButtonClick(capture.id, 1)
        screen.waitFor("the image") { screen.has(formatDate(1_001L)) }
        screen.clickDescribed("Share")

        // The activity the app started from the Share click.
        val sent = shadowOf(screen.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        val stream = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Reads the shared Uri back through the content resolver and compares it byte for byte
        // with the stored file.
        assertEquals(file.readBytes().toList(), screen.activity.contentResolver.openInputStream(stream)!!.use { it.readBytes().toList() })
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h2400dp")
class LocalImageRotateTest : LocalCaptureScreensBase() {
    @Test
    fun rotatingAnImageRewritesItsFileAndRow() {
        val capture = storedCapture(2)
        val before = stored(capture)
        val screen = app("homepage_route")
        nav.onLocalCaptureEditButtonClick(capture.id, 1)
        screen.waitFor("the image") { screen.has(formatDate(1_001L)) }
        // The edit route is reached directly through nav, without passing the details screen.
        assertEquals("local_capture_details_image_edit_route", route)
        screen.clickDescribed("Edit")
        // The file is rewritten before its row: wait for both.
        screen.waitFor("the rotation") { stored(capture).any { (path, now) -> now.first != before.getValue(path).first && now.second != before.getValue(path).second } }

        // Entries whose bytes or rotation differ from before. Only the edited image may change,
        // and the other must be untouched.
        val changed = stored(capture).filter { (path, now) -> before[path] != now }
        assertEquals(1, changed.size)
        assertFalse(changed.values.single().first == before.getValue(changed.keys.single()).first)
        // The row must now hold a rotation other than 0, the value the file's orientation started
        // from.
        assertTrue(changed.values.single().second != 0)
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h2400dp")
class LocalCaptureImagesDeleteTest : LocalCaptureScreensBase() {
    @Test
    fun deletingEveryImageInTheDetailsDeletesTheCapture() {
        val capture = storedCapture(2)
        val files = runBlocking { images.getImages(capture.id) }.map { File(it.path) }
        val screen = details(capture)
        screen.clickDescribed("Edit")
        screen.click("Select all")
        screen.clickDescribed("Delete")
        // The first click hits the Delete icon, and this one the confirmation's Delete text.
        screen.click("Delete")
        screen.waitFor("the capture to go") { runBlocking { captures.getCapture(capture.id) } == null }

        assertTrue(files.none { it.exists() })
        assertTrue(runBlocking { images.getImages(capture.id) }.isEmpty())
        // Once the capture has no images left, the screen must also lead back to the homepage.
        screen.waitFor("the way back") { route == "homepage_route" }
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h2400dp")
class LocalImageDeleteTest : LocalCaptureScreensBase() {
    @Test
    fun anImageDeletedOnItsScreenLeavesTheOthers() {
        val capture = storedCapture(3)
        val files = runBlocking { images.getImages(capture.id) }.map { File(it.path) }
        val screen = app("homepage_route")
        nav.onLocalCaptureEditButtonClick(capture.id, 0)
        screen.waitFor("the image") { screen.has(formatDate(1_000L)) }
        screen.clickDescribed("Delete")
        screen.click("Delete")
        screen.waitFor("the message") { screen.has("Image deleted") }

        assertEquals(2, runBlocking { images.getImages(capture.id) }.size)
        // Exactly one of the three files is gone, and the two other rows remain.
        assertEquals(1, files.count { !it.exists() })
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h2400dp")
class LocalCaptureMapTest : LocalCaptureScreensBase() {
    @Test
    fun anImageChosenOnTheCaptureMapOpensOnItsScreen() {
        val capture = storedCapture(2)
        val screen = app("homepage_route")
        nav.navigateToLocalCaptureDetails(capture.id)
        // The map is opened on top of the details, so going back returns to them.
        nav.onLocalCaptureMapClick(capture.id)
        screen.waitFor("the map's capture") { screen.has(formatDate(capture.lastModified)) }
        assertEquals("local_capture_details_map_route", route)

        // The view model scoped to the current back stack entry, which is the map's, so it is the
        // instance the map screen uses.
        val map = ViewModelProvider(nav.currentBackStackEntry!!)[LocalCaptureDetailsMapViewModel::class.java]
        // Choosing the second image must navigate to the image edit route with selected_index 1.
        map.selectImage(map.uiState.value.editableCapture!!.images[1].id)
        screen.idle()
        assertEquals("local_capture_details_image_edit_route", route)
        assertEquals(1, nav.currentBackStackEntry!!.arguments!!.getInt("selected_index"))
        screen.waitFor("the image screen") { screen.has(formatDate(1_001L)) }
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h2400dp")
class LocalImagesSaveTest : LocalCaptureScreensBase() {
    @Test
    fun selectedImagesAreSavedToSharedDownloads() {
        val capture = storedCapture(2)
        val files = runBlocking { images.getImages(capture.id) }.map { File(it.path) }
        val screen = details(capture)
        screen.clickDescribed("Edit")
        screen.click("Select all")
        // A snapshot taken before the download, so entries already in Downloads are not counted.
        val earlier = downloads()
        screen.clickDescribed("Download")
        screen.waitFor("the message") { screen.has("2 images saved to your device") }

        // Set difference: only the entries added since the snapshot.
        val saved = downloads() - earlier
        assertEquals(files.map { it.name }.sorted(), saved.map { it.first }.sorted())
        saved.forEach { (name, bytes) -> assertEquals(files.single { it.name == name }.readBytes().toList(), bytes) }
        // Selection mode has ended once the images are saved.
        assertFalse(screen.has("Deselect all"))
    }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h2400dp")
class LocalCaptureGuestUploadTest : LocalCaptureScreensBase() {
    @Test
    fun aGuestIsAskedToSignUpInsteadOfUploading() {
        val capture = storedCapture(1)
        val screen = details(capture)
        screen.clickDescribed("Upload all images")
        screen.click("Sign up")

        assertEquals("authentication_selection_route", route)
        // The upload state must equal the state the capture had when it was created.
        assertEquals(capture.uploadState, runBlocking { captures.getCapture(capture.id) }!!.uploadState)
    }
}

/** Name and bytes of every image in shared Downloads. */
private fun downloads(): Set<Pair<String, List<Byte>?>> {
    // Reads through the application's resolver rather than the activity's.
    val resolver = RuntimeEnvironment.getApplication().contentResolver
    val uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI
    return resolver.query(uri, arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)!!.use {
        // Pairs each row's display name with its bytes, or with null when opening the stream
        // fails, and stops when moveToNext returns false. As a Set, identical name-and-bytes pairs
        // count once.
        generateSequence { if (it.moveToNext()) it.getString(1) to runCatching { resolver.openInputStream(ContentUris.withAppendedId(uri, it.getLong(0)))!!.use { s -> s.readBytes().toList() } }.getOrNull() else null }.toSet()
    }
}
