package app.brisaria.android.presentation.explore

/*
 * Stand-in for the image viewer's page (file:///android_asset/mjs/browse.html, which MapJs hosts) under Robolectric
 * (test only): the page's script can't be had, and Robolectric's WebView runs none. This shadow of WebView keeps the
 * mly calls that the app loads into it as javascript: URLs (Robolectric's own keeps only the last URL), and play()
 * plays them as the page's script does once the host (the start's Device) has finished loading the page:
 * mly.setAccessToken keeps the token; mly.moveTo(key) reads that image from the local server's image API
 * (GET /images/KEY, with that token) and reports it through the bridge objects that the app added:
 * BrisariaWebCallback.imageLoaded(key), moveMapTo(latitude, longitude, compass angle), imageDate(capture time in ms),
 * selectSequence(sequence key) and UsernameCallback.setCurrentImageUsername(creator's id, username). An image the
 * server doesn't answer for is reported as nothing. It draws nothing; stubs/assets/mjs/browse.html is only the page
 * that the app loads. Use it with @Config(shadows = [StandInViewerPage::class]).
 */

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.brisaria.app.BuildConfig
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class StandInViewerPage : ShadowWebView() {
    private val calls = mutableListOf<String>()
    private var token = ""

    @Implementation
    override fun loadUrl(url: String, additionalHttpHeaders: MutableMap<String, String>?) {
        super.loadUrl(url, additionalHttpHeaders)
        if (url.startsWith("javascript:mly.")) synchronized(calls) { calls += url }
    }

    /** Plays the mly calls loaded since the last play; false when there were none. */
    fun play(): Boolean {
        val now = synchronized(calls) { calls.toList().also { calls.clear() } }
        now.forEach { call ->
            val (name, argument) = Regex("javascript:mly\\.(\\w+)\\('?(.*?)'?\\);").matchEntire(call)?.destructured ?: return@forEach
            when (name) {
                "setAccessToken" -> token = argument
                "moveTo" -> moveTo(argument)
            }
        }
        return now.isNotEmpty()
    }

    private fun moveTo(key: String) {
        val connection = URL("${BuildConfig.SERVER}/images/$key").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "OAuth $token")
        if (connection.responseCode != 200) return
        val image = connection.inputStream.reader().use(JsonParser::parseReader).asJsonObject
        fun field(name: String) = image.get(name)?.takeIf { !it.isJsonNull }
        report("BrisariaWebCallback", "imageLoaded", key)
        field("geometry")?.asJsonObject?.getAsJsonArray("coordinates")?.map { it.asDouble }?.takeIf { it.size == 2 }?.let { (lon, lat) ->
            report("BrisariaWebCallback", "moveMapTo", lat, lon, field("compass_angle")?.asFloat ?: 0f)
        }
        field("captured_at")?.let { report("BrisariaWebCallback", "imageDate", it.asLong) }
        report("BrisariaWebCallback", "selectSequence", field("sequence")?.asString)
        (field("creator") as? JsonObject)?.let { report("UsernameCallback", "setCurrentImageUsername", it.get("id").asString, it.get("username").asString) }
    }

    /** A call of the page's script on a bridge object: only its @JavascriptInterface methods can be reached. */
    private fun report(bridge: String, method: String, vararg arguments: Any?) {
        val target = getJavascriptInterface(bridge) ?: return
        target.javaClass.methods.single { it.name == method && it.isAnnotationPresent(JavascriptInterface::class.java) }.invoke(target, *arguments)
    }
}
