/*
 * Holds the capture id and selected image index read from a navigation argument Bundle, decoding
 * the id before use.
 */
package app.brisaria.android.presentation.capture.edit

import android.os.Bundle
import app.brisaria.android.presentation.common.deeplinks.URL_CHARACTER_ENCODING
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

internal class LocalCaptureDetailsImageEditArgs(
    val captureId: String,
    val selectedIndex: Int,
) {
    // The capture id travels URL-encoded in the navigation arguments
    @Throws(UnsupportedEncodingException::class)
    constructor(arguments: Bundle?) : this(
        arguments?.getString("capture_id")?.let {
            // With a null Bundle or missing key the id becomes an empty string and the index 0;
            // decoding throws UnsupportedEncodingException if the encoding name is not supported.
            URLDecoder.decode(
                it,
                URL_CHARACTER_ENCODING,
            )
        } ?: "",
        arguments?.getInt("selected_index") ?: 0,
    )
}
