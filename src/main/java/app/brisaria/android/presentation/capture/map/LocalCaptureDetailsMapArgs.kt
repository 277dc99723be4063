/*
 * Holds a capture id taken from a navigation argument bundle.
 */
package app.brisaria.android.presentation.capture.map

import android.os.Bundle
import app.brisaria.android.presentation.common.deeplinks.URL_CHARACTER_ENCODING
import java.net.URLDecoder

internal class LocalCaptureDetailsMapArgs(val captureId: String) {

    /**
     * A null bundle or a missing "capture_id" key gives an empty id; a present value is
     * URL-decoded with the shared deep-link encoding.
     */
    constructor(arguments: Bundle?) :
            this(
                captureId =
                    arguments
                        ?.getString("capture_id")
                        ?.let { URLDecoder.decode(it, URL_CHARACTER_ENCODING) }
                        ?: ""
            )
}
