package app.brisaria.android.presentation

import app.brisaria.android.common.device.capture.StandInCamera
import app.brisaria.android.common.device.capture.StandInCameraDevice
import app.brisaria.android.common.device.capture.StandInCaptureSession
import app.brisaria.android.common.device.capture.StandInImageReader
import app.brisaria.android.presentation.common.orientation.StandInOrientationProvider
import app.brisaria.android.presentation.explore.StandInViewerPage
import java.io.File
import localserver.LocalServerRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** The start command (README): the program on a fresh install against the local server, on a phone with the stand-in
 * back camera, its screen written to target/start/screen-0.png and its text printed; then each step of -Dstart.steps
 * (split at ';') as a person does it, each followed by the next screen: tap:TEXT (a text, or failing that a
 * description), tap:@X,Y (a point in dp), scroll:TEXT, type:LABEL=VALUE, allow (the permissions last asked for),
 * gps:LAT,LON (a fix), open:LINK, open:mail (the link in the newest mail the local server sent), back, member:EMAIL (the
 * organization's admin makes that account a member of the local server's organization). Not a test of the suite:
 * surefire runs it only when named by -Dtest. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi",
    shadows = [StandInCameraDevice::class, StandInCaptureSession::class, StandInImageReader::class, StandInOrientationProvider::class, StandInViewerPage::class])
class StartApp {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun start() {
        File("target/start").deleteRecursively()
        val device = Device.start()
        StandInCamera.addBackCamera(device.screen.activity)
        show(device, 0)
        System.getProperty("start.steps").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty)
            .forEachIndexed { i, step ->
                val (what, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                when (what) {
                    "tap" -> if (arg.startsWith("@")) arg.drop(1).split(',').let { device.screen.tapAt(it[0].toFloat(), it[1].toFloat()) }
                        else device.screen.click(arg)
                    "scroll" -> device.screen.scrollTo(arg)
                    "allow" -> device.allow()
                    "gps" -> arg.split(',').let { device.gps(it[0].toDouble(), it[1].toDouble()) }
                    "type" -> arg.split('=', limit = 2).let { device.screen.type(it[0], it[1]) }
                    "open" -> device.open(if (arg == "mail") local.server.outbox.last().link else arg)
                    "member" -> local.server.addMember(arg, local.server.organizations.first())
                    "back" -> device.back()
                    else -> error("unknown step $step")
                }
                show(device.settle(), i + 1, step)
            }
    }

    private fun show(device: Device, n: Int, step: String = "start") {
        val file = device.screenshot(File("target/start/screen-$n.png"))
        println("== screen $n after $step ($file):")
        device.screen.texts(described = true).forEach { println("   $it") }
    }
}
