package app.brisaria.android.presentation.capture.map

import android.os.Bundle
import java.net.URLDecoder

private class LocalCaptureDetailsMapArgs(val captureId: String) {

    /**
     * A missing bundle or missing "capture_id" yields an empty id; present values are URL-decoded.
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
