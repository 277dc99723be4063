/*
 * Holds one compile-time string constant, shaped as a provider authority.
 */
package app.brisaria.android.common.constants

object FileProviderConstants {
    const val URI_BRISARIA = "com.brisaria.app.fileprovider"
}
