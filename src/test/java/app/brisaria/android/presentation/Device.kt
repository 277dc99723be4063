package app.brisaria.android.presentation

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.activity.ComponentActivity
import app.brisaria.android.presentation.authentication.ScreenNodes
import app.brisaria.android.presentation.authentication.pausedFrames
import com.facebook.soloader.SoLoader
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** The host's part, as a phone does it: starts the app through its manifest (the Application, then the activity
 * that answers the launcher intent), delivers links to it, shows its screen and passes a person's taps on. Run it in a
 * class with @LazyApplication(LazyLoad.ON), so that the Application starts here. */
class Device private constructor(private val controller: ActivityController<out ComponentActivity>) {
    val screen = ScreenNodes(controller.get())

    /** Runs the main thread until the screen's text has stayed the same for a second of work (at most 20 s). */
    fun settle(): Device {
        var last = emptyList<String>()
        var stable = 0
        repeat(800) {
            val now = screen.texts()
            if (now == last && now.isNotEmpty()) { if (++stable == 20) return this } else { stable = 0; last = now }
            Thread.sleep(25)
        }
        return this
    }

    /** The system turns the screen to [qualifiers] (e.g. "+land"), as it does for the orientation the app asks for. */
    fun turn(qualifiers: String) = apply { RuntimeEnvironment.setQualifiers(qualifiers); controller.configurationChange(); screen.idle() }

    /** A link tapped elsewhere: the app's manifest must claim it; the running activity gets it as a new intent. */
    fun open(link: String) = apply {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(controller.get().packageName)
        check(controller.get().packageManager.queryIntentActivities(intent, 0).isNotEmpty()) { "the manifest claims no $link" }
        controller.newIntent(intent)
    }

    fun back() = apply { controller.get().onBackPressedDispatcher.onBackPressed() }

    fun screenshot(file: File) = file.also {
        val view = controller.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        it.absoluteFile.parentFile.mkdirs()
        it.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
    }

    companion object {
        fun start(): Device {
            // Robolectric's ApplicationInfo has no native library folder; SoLoader's test mode stands for it.
            SoLoader.setInTestMode()
            val app = RuntimeEnvironment.getApplication()
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            pausedFrames()
            val activity = Class.forName(launch.component!!.className).asSubclass(ComponentActivity::class.java)
            return Device(Robolectric.buildActivity(activity, launch).setup()).settle()
        }
    }
}
