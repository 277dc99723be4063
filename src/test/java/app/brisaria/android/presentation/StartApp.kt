package app.brisaria.android.presentation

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

/** The start command (README): the program on a fresh install against the local server, its screen written to
 * target/start/screen-0.png and its text printed; then each step of -Dstart.steps (split at ';') as a person does it,
 * each followed by the next screen: tap:TEXT, type:LABEL=VALUE, open:LINK, open:mail (the link in the newest mail
 * the local server sent), back. Not a test of the suite: surefire runs it only when named by -Dtest. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class StartApp {
    @get:Rule
    val local = LocalServerRule()

    @Test
    fun start() {
        val device = Device.start()
        show(device, 0)
        System.getProperty("start.steps").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty)
            .forEachIndexed { i, step ->
                val (what, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                when (what) {
                    "tap" -> device.screen.click(arg)
                    "type" -> arg.split('=', limit = 2).let { device.screen.type(it[0], it[1]) }
                    "open" -> device.open(if (arg == "mail") local.server.outbox.last().link else arg)
                    "back" -> device.back()
                    else -> error("unknown step $step")
                }
                show(device.settle(), i + 1, step)
            }
    }

    private fun show(device: Device, n: Int, step: String = "start") {
        val file = device.screenshot(File("target/start/screen-$n.png"))
        println("== screen $n after $step ($file):")
        device.screen.texts().forEach { println("   $it") }
    }
}
