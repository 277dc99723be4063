/*
 * Builds the explore screen's arguments from a navigation Bundle. The user name, user ID and image
 * ID are URL-decoded strings, and the location is parsed from two coordinate strings. Absent
 * values fall back to empty strings or zero coordinates rather than failing.
 */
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
        // A null bundle or a missing key gives "". Otherwise the value is URL-decoded, so "a%20b"
        // or "a+b" becomes "a b". A malformed escape such as "%zz" makes URLDecoder throw.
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

        // The routes declare the coordinates as strings. Without a bundle this uses LatLng(); a
        // missing or unreadable coordinate gives 0.
        private fun location(arguments: Bundle?): LatLng {
            return arguments?.let {
                LatLng(
                    it.getString("location_lat")?.toDoubleOrNull() ?: 0.0,
                    it.getString("location_long")?.toDoubleOrNull() ?: 0.0
                )
            }
                ?: LatLng()
        }
    }
}
