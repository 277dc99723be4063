package app.brisaria.android.presentation.explore

import android.annotation.SuppressLint
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import com.mapbox.mapboxsdk.geometry.LatLng
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private const val BRISARIA_WEB_CALLBACK = "BrisariaWebCallback"
private const val USERNAME_WEB_CALLBACK = "UsernameCallback"
private const val BROWSE_HTML = "file:///android_asset/mjs/browse.html"

/**
 * The image viewer that the explore screen hosts: a WebView showing the viewer page, moved to imageKey
 * once the page has loaded and whenever the key changes. The page's script reports back through the
 * bridge objects; the WebView's tag holds the key the page was last moved to (null until it loaded).
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun MapJs(
    modifier: Modifier = Modifier,
    imageKey: String,
    onImageInteraction: (imageKey: String, lat: LatLng, direction: Float) -> Unit,
    onImageUsername: (creatorId: String, creatorUsername: String) -> Unit,
    onImageDate: (captureDate: Long) -> Unit,
    onSelectSequence: (String?) -> Unit,
) {
    val key by rememberUpdatedState(imageKey)
    val interaction by rememberUpdatedState(onImageInteraction)
    val username by rememberUpdatedState(onImageUsername)
    val date by rememberUpdatedState(onImageDate)
    val sequence by rememberUpdatedState(onSelectSequence)
    val scope = rememberCoroutineScope()
    // Bridge methods run on the WebView's background bridge thread: each report reaches its callback on the main thread.
    fun onMain(report: () -> Unit) { scope.launch(Dispatchers.Main) { report() } }
    val imageInteraction = remember {
        ImageInteractionHandler { imgKey, latLng, bearing -> imgKey?.let { interaction(it, latLng, bearing) } }
    }
    AndroidView(
        modifier = modifier,
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                // A page only sees the interfaces that were added before it loads.
                addJavascriptInterface(object {
                    @JavascriptInterface
                    fun moveMapTo(lat: Double, lon: Double, ca: Float) =
                        onMain { imageInteraction.updateImageLatLng(LatLng(lat, lon), ca) }

                    @JavascriptInterface
                    fun imageLoaded(imgKey: String?) {
                        // A null key from the page is ignored.
                        imgKey?.let { onMain { imageInteraction.updateImageKey(it) } }
                    }

                    @JavascriptInterface
                    fun imageDate(captureDate: Long) = onMain { date(captureDate) }

                    @JavascriptInterface
                    fun selectSequence(sequenceKey: String?) = onMain { sequence(sequenceKey) }
                }, BRISARIA_WEB_CALLBACK)
                addJavascriptInterface(object {
                    @JavascriptInterface
                    fun setCurrentImageUsername(creatorId: String?, creatorUsername: String?) {
                        if (creatorId != null && creatorUsername != null) onMain { username(creatorId, creatorUsername) }
                    }
                }, USERNAME_WEB_CALLBACK)
                webViewClient = object : WebViewClient() {
                    // Until the page has finished loading, mly calls would be lost.
                    override fun onPageFinished(view: WebView, url: String) {
                        view.loadUrl("javascript:mly.setAccessToken('${AuthenticationControllerImpl.accessToken.value}');")
                        moveTo(view, key)
                    }
                }
                loadUrl(BROWSE_HTML)
            }
        },
        update = { webView ->
            if (webView.tag != null && webView.tag != imageKey) moveTo(webView, imageKey)
        },
    )
}

/** The key is passed to mly as a quoted string. */
private fun moveTo(webView: WebView, imageKey: String) {
    webView.tag = imageKey
    webView.loadUrl("javascript:mly.moveTo('$imageKey');")
}
