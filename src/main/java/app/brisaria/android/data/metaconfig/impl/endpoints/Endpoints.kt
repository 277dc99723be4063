package app.brisaria.android.data.metaconfig.impl.endpoints

import app.brisaria.android.data.metaconfig.impl.ConfigEndpoint
import app.brisaria.android.data.metaconfig.impl.MetaConfigCustomImpl

/**
 * The internal uploader flag belongs to a user, so it is asked with the user's token on the
 * session endpoint; the others are asked with the client token on the sessionless one.
 */
object Endpoints {
    val internalUploader = ConfigEndpoint(
        MetaConfigCustomImpl.SESSION_CONFIG_ENDPOINT,
        ConfigEndpoint.Param("brisaria_android_uploader", "internal_uploader", "internal uploader")
    )

    val vrsUploader = ConfigEndpoint(
        MetaConfigCustomImpl.SESSIONLESS_CONFIG_ENDPOINT,
        ConfigEndpoint.Param("brisaria_android_uploader", "vrs_uploading_enabled", "vrs")
    )

    val gaEndpoint = ConfigEndpoint(
        MetaConfigCustomImpl.SESSIONLESS_CONFIG_ENDPOINT,
        ConfigEndpoint.Param("brisaria_android_analytics", "ga_allowed", "ga")
    )

    val firebaseAnalyticsEndpoint = ConfigEndpoint(
        MetaConfigCustomImpl.SESSIONLESS_CONFIG_ENDPOINT,
        ConfigEndpoint.Param("brisaria_android_analytics", "firebase_crashlytics_allowed", "frbcr")
    )
}
