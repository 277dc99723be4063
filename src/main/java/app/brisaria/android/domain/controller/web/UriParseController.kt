/*
 * A URI parser contract: its sealed results open a picture, user, feed item or capture, or forward
 * the URI with a handled flag.
 */
package app.brisaria.android.domain.controller.web

import android.net.Uri

interface UriParseController {

    sealed class Response {
        class OpenPicture(val image: String): Response()

        class OpenUser(val userId: String): Response()

        object FeedItem : Response()

        class Forward(val uri: Uri, val handled: Boolean): Response()
        object Capture : Response()
    }

    fun parse(uri: Uri): Response

}
