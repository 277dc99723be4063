package app.brisaria.android.common.constants

/**
 * Application constants
 */
object BrisariaServer {
    /**
     * The scheme is included and there is no trailing slash, so appended paths start with "/".
     */
    const val DOMAIN = "https://graph.brisaria.com"
}
