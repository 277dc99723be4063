package app.brisaria.android.presentation

import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.view.TextureView
import android.webkit.WebView
import androidx.activity.ComponentActivity
import app.brisaria.android.common.device.capture.camera.PreviewTextureView
import app.brisaria.android.presentation.authentication.ScreenNodes
import app.brisaria.android.presentation.authentication.inThePackagesProcess
import app.brisaria.android.presentation.authentication.pausedFrames
import app.brisaria.android.presentation.explore.StandInViewerPage
import com.facebook.soloader.SoLoader
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The host's part, as a phone does it: starts the app in its package's process through its manifest (the
 * Application and the providers it declares, then the activity that answers the launcher intent), delivers links to
 * it, shows its screen, passes a person's taps and the permissions they allow on, and the GPS's fixes. Run it in a
 * class with @LazyApplication(LazyLoad.ON), so that the Application starts here. */
class Device private constructor(private val controller: ActivityController<out ComponentActivity>) {
    val screen = ScreenNodes(controller.get())
    private val surfaces = mutableSetOf<TextureView.SurfaceTextureListener>()
    private val pages = mutableSetOf<WebView>()

    /** Runs the main thread until the screen's text and descriptions have stayed the same for a second of work (at most
     * 20 s). */
    fun settle(): Device {
        var last = emptyList<String>()
        var stable = 0
        repeat(800) {
            val now = screen.texts(described = true)
            // The phone's GPU gives a preview view its surface once the camera waits for it.
            screen.views().filterIsInstance<PreviewTextureView>().mapNotNull { it.surfaceTextureListener }.filter(surfaces::add)
                .forEach { it.onSurfaceTextureAvailable(SurfaceTexture(false), 1280, 720); stable = 0 }
            // The phone's WebView finishes loading its page; the viewer page's stand-in then plays the calls the app sent it.
            screen.views().filterIsInstance<WebView>().forEach { view ->
                val shadow = shadowOf(view)
                if (pages.add(view)) shadow.webViewClient?.onPageFinished(view, shadow.lastLoadedUrl)
                if ((shadow as? StandInViewerPage)?.play() == true) stable = 0
            }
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

    /** The system dialog's Allow: grants the permissions that the app last asked for and hands the activity the result. */
    fun allow() = apply {
        val activity = controller.get()
        val request = shadowOf(activity).lastRequestedPermission ?: error("the app asked for no permission")
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
    }

    /** One fix of the GPS at [latitude], [longitude]. */
    fun gps(latitude: Double, longitude: Double) = apply {
        shadowOf(controller.get().getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.accuracy = 4f
            it.time = System.currentTimeMillis()
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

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
            val app = inThePackagesProcess()
            // As the process starts, the phone creates the providers that the manifest declares; Robolectric's start doesn't.
            app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers!!.forEach {
                Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it)
            }
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            pausedFrames()
            val activity = Class.forName(launch.component!!.className).asSubclass(ComponentActivity::class.java)
            return Device(Robolectric.buildActivity(activity, launch).setup()).settle()
        }
    }
}
