/*
 * Provider authority for file URIs; it must equal the declared authority.
 */
package app.brisaria.android.common.constants

object Providers {
    const val URI_BRISARIA = "com.brisaria.app.fileprovider"
}
