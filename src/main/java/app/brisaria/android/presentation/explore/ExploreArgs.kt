package app.brisaria.android.presentation.explore

import android.os.Bundle
import com.mapbox.mapboxsdk.geometry.LatLng
import java.net.URLDecoder

internal class ExploreArgs(
    val userName: String,
    val userId: String,
    val imageId: String,
    val location: LatLng
) {
    constructor(arguments: Bundle?) : this(
        userName = decodeArgument(
            arguments,
            "userName"
        ),
        userId = decodeArgument(
            arguments,
            "userId"
        ),
        imageId = decodeArgument(
            arguments,
            "image_id"
        ),
        location = location(arguments)
    )

    companion object {
        // A missing bundle or key gives an empty string; present values are URL-decoded, so
        // "a%20b" becomes "a b".
        private fun decodeArgument(arguments: Bundle?, key: String?): String {
            return arguments
                ?.getString(key)
                ?.let {
                    URLDecoder.decode(it,
                        URL_CHARACTER_ENCODING
                    )
                }
                ?: ""
        }

        // Without a bundle this uses LatLng(); a bundle lacking the keys gives 0,0 through the 0f
        // defaults.
        private fun location(arguments: Bundle?): LatLng {
            return arguments?.let {
                LatLng(
                    it.getFloat("location_lat", 0f),
                    it.getFloat("location_long", 0f)
                )
            }
                ?: LatLng()
        }
    }
}
