package app.brisaria.android.presentation.capture

import android.location.Location
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsNode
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** The local capture screens from the nav host, on captures that the SDK stored on the device. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w400dp-h2400dp")
class LocalCaptureDetailsTest {
    @get:Rule
    val local = LocalServerRule()

    private val captures by lazy { MLYControllerProvider.provideMLYCaptureController().value }
    private val images by lazy { MLYControllerProvider.provideMLYImageController().value }
    private val snackbars = mutableListOf<String>()
    private lateinit var nav: NavHostController

    @Before
    fun aGuestWithoutCaptures() = runBlocking {
        startTheApp()
        UserStateControllerImpl.startTrialUsage()
        captures.getCaptures().forEach { captures.deleteCapture(it.id) }
    }

    /** A capture of [count] upright JPEGs with their place, stored by the SDK in the app's own storage. */
    private fun storedCapture(count: Int): MLYCapture = runBlocking {
        SettingsControllerImpl.getInstance().setSharedStorage(false)
        val capture = captures.createCapture("2024_05_01_10_00_0$count")
        repeat(count) { i ->
            val file = File.createTempFile("camera", ".jpg")
            ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file)
            ExifInterface(file).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "1"); saveAttributes() }
            val location = Location("gps").apply { latitude = 48.8566 + i / 1000.0; longitude = 2.3522 }
            images.saveImage(capture.id, "image-$i", 1_000L + i, "image_$i.jpg", "image/jpeg",
                ExifUtils.addLocationToImage(file.readBytes(), location, 90.0), location.latitude, location.longitude, 90f, 0)
        }
        capture
    }

    private fun app(start: String) = ScreenNodes {
        nav = rememberNavController()
        BrisariaNavHost({ message, _, _ -> snackbars += message }, Modifier, start, null, nav)
    }

    private fun ScreenNodes.described(description: String): Int {
        @Suppress("UNCHECKED_CAST")
        val nodes = ScreenNodes::class.java.getDeclaredMethod("all").apply { isAccessible = true }.invoke(this) as List<SemanticsNode>
        return nodes.count { description in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
    }

    private val route get() = nav.currentDestination?.route?.substringBefore('/')

    @Test
    fun aTappedLocalCaptureOpensItsDetailsWithItsImages() {
        storedCapture(2)
        val screen = app("homepage_route")
        screen.waitFor("the device capture") { screen.has("2 images") }
        screen.click("2 images")

        assertEquals("local_capture_details_route", route)
        screen.waitFor("the capture's date") { screen.has(formatDate(runBlocking { captures.getCaptures() }.single().lastModified)) }
        screen.clickDescribed("Edit")
        screen.click("Select all")
        assertEquals(2, screen.described("Selected image"))
        assertTrue(screen.has("Deselect all"))
    }
}
