package app.brisaria.android.data.metaconfig

import kotlinx.coroutines.flow.StateFlow

/**
 * Flags of the remote mobile config. Each one is observed as a flow seeded from the cached value,
 * or from its default when nothing is cached.
 */
interface MetaConfig {

    fun onUserLogin(authToken: String)

    fun onUserLogout()

    fun observeConfig(config: Config): StateFlow<Boolean>

    /**
     * The analytics flags are allowed until the server says otherwise; the uploader flags are off
     * until it turns them on.
     */
    enum class Config(val defaultValue: Any) {
        GA_ALLOWED(true),
        FIREBASE_CRASHLYTICS_ALLOWED(true),
        INTERNAL_UPLOADER(false),
        VRS_UPLOADING_ENABLED(false),
    }
}
