package app.brisaria.android.common.constants

import com.brisaria.app.BuildConfig

/**
 * Application constants
 */
object BrisariaServer {
    /**
     * The scheme is included and there is no trailing slash, so appended paths start with "/".
     * Set at build time by the Maven property brisaria.server (the released host by default).
     */
    const val DOMAIN = BuildConfig.SERVER

    /** The upload host that goes with DOMAIN, in the same form. */
    const val UPLOAD = BuildConfig.UPLOAD_SERVER
}
