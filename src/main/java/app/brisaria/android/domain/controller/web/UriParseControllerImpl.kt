package app.brisaria.android.domain.controller.web

import android.net.Uri
import app.brisaria.android.domain.controller.web.UriParseController.Response

object UriParseControllerImpl: UriParseController {

    override fun parse(uri: Uri): Response {

        // A null segment list is treated like an empty path.
        val segments = uri.pathSegments ?: emptyList()

        if (segments.isEmpty()) {
            return Response.Forward(uri, false)
        }

        // Only a first segment of "app" selects the app-link rules; every other path uses the web
        // rules.
        return when(segments[0] == "app") {
            true -> handleApp(uri, segments)
            false -> handleWeb(uri, segments)
        }
    }

    private fun handleApp(uri: Uri, segments: List<String>): Response {
        // open image from the pKey query parameter
        if (segments.size == 1 && uri.getQueryParameter("pKey") != null) {
            val segment = uri.getQueryParameter("pKey")
            // The value was just checked as non-null; a null here still falls back to Forward with
            // handled set to true.
            return Response.OpenPicture(segment ?: return Response.Forward(uri, true))
        }

        // forward to feed item
        if (segments.size == 1 && uri.getQueryParameter("feedItem") != null) {
            return Response.FeedItem
        }

        // open user profile from app link
        if (segments.size > 1 && segments[1] == "user") {
            // /app/user with no id skips this and falls through to Forward.
            val segment = segments.getOrNull(2)
            if (segment != null) {
                return Response.OpenUser(userId = segment)
            }
        }
        return Response.Forward(uri, true)
    }

    private fun handleWeb(uri: Uri, segments: List<String>): Response {
        // forward to capture the current location
        if (segments.size == 1 && segments[0] == "capture") {
            return Response.Capture
        }

        // open image when the host is "photo" and the only segment is the image key
        if (segments.size == 1 && uri.host == "photo") {
            return Response.OpenPicture(segments[0])
        }

        // open image from links like: /map/im/<key>
        if (segments.size > 2 && (segments[0] == "map" && segments[1] == "im")) {
            return Response.OpenPicture(segments[2])
        }

        // open image from links like: /image/<key> or /photo/<key>
        if (segments.size > 1 && (segments[0] == "photo" || segments[0] == "image")) {
            return Response.OpenPicture(segments[1])
        }

        // open user profile from direct link
        if (segments.size > 1 && segments[0] == "user") {
            return Response.OpenUser(userId = segments[1])
        }

        // Unmatched web paths still report handled as true.
        return Response.Forward(uri, true)
    }

}
