package app.brisaria.android.presentation.profile

import android.os.Bundle
import app.brisaria.android.presentation.common.deeplinks.URL_CHARACTER_ENCODING
import java.net.URLDecoder

/**
 * Arguments necessary to initialize a [ProfileViewModel].
 *
 * @property userName identifier for the user profile.
 * @property isCurrentUser bool to determine if profile is currently logged user
 */
internal class ProfileArgs(
    val userName: String,
    val isCurrentUser: Boolean = false,
) {
    /**
     * A missing bundle or key gives an empty userName and isCurrentUser false.
     */
    constructor(arguments: Bundle?) : this(
        arguments?.getString("userName")?.let {
            // userName arrives URL-encoded.
            URLDecoder.decode(it, URL_CHARACTER_ENCODING)
        } ?: "",
        arguments?.getBoolean("isCurrentUser") ?: false,
    )
}
