/*
 * Compile-time defaults for three boolean settings, inlined at each use.
 */
package app.brisaria.android.common.constants

object Settings {
    const val AUTOMATIC_UPLOADS_DEFAULT: Boolean = false
    const val FLASH_ANIMATION_DEFAULT: Boolean = true
    const val WIFI_ONLY_DEFAULT: Boolean = true
}
