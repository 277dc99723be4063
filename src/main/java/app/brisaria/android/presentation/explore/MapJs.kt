package app.brisaria.android.presentation.explore

import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.mapbox.mapboxsdk.geometry.LatLng

/**
 * The image viewer that the explore screen hosts: a WebView showing the viewer page for one image.
 * The viewer's own page and script can't be had here, so the page is a plain placeholder naming the
 * image; it reports nothing back, so the callbacks are not called.
 */
@Composable
fun MapJs(
    modifier: Modifier = Modifier,
    imageKey: String,
    onImageInteraction: (imageKey: String, lat: LatLng, direction: Float) -> Unit,
    onImageUsername: (creatorId: String, creatorUsername: String) -> Unit,
    onImageDate: (captureDate: Long) -> Unit,
    onSelectSequence: (String?) -> Unit,
) {
    AndroidView(
        modifier = modifier,
        factory = { WebView(it) },
        update = { webView ->
            // Loaded again only when another image is shown.
            if (webView.tag != imageKey) {
                webView.tag = imageKey
                webView.loadData(placeholderPage(imageKey), "text/html", "UTF-8")
            }
        },
    )
}

private fun placeholderPage(imageKey: String) =
    "<html><body style=\"background:#000;color:#fff\"><p>Image $imageKey</p></body></html>"
