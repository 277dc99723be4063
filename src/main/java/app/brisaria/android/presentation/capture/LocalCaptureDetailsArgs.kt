/*
 * Reads the capture id from navigation arguments and URL-decodes it; a null bundle or a missing
 * key gives an empty id, not null.
 */
package app.brisaria.android.presentation.capture

import android.os.Bundle
import app.brisaria.android.presentation.common.deeplinks.URL_CHARACTER_ENCODING
import java.net.URLDecoder

internal class LocalCaptureDetailsArgs(val captureId: String) {
    constructor(arguments: Bundle?) : this(
        arguments?.getString("capture_id")
            ?.let { URLDecoder.decode(it, URL_CHARACTER_ENCODING) }.orEmpty()
    )

}
