/*
 * Copies generated BuildConfig values into vals set when the object is first accessed, so callers
 * read them from here.
 */
package app.brisaria.android.common

import com.brisaria.app.BuildConfig

/**
 * Re-exposes generated BuildConfig fields.
 */
object BuildConfigProxy {
    val IS_APP_DEBUGGABLE: Boolean =
        BuildConfig.IS_APP_DEBUGGABLE
    val DOMAIN: String =
        BuildConfig.DOMAIN
    val APP_ID: String =
        BuildConfig.APP_ID
    val APP_CLIENT_TOKEN: String =
        BuildConfig.APP_CLIENT_TOKEN
}
