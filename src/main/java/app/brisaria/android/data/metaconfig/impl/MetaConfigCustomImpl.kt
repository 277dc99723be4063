/*
 * Keeps four boolean feature switches, each backed by the default shared preferences and exposed
 * as a StateFlow. Construction first drops cached values whose last successful fetch is too old.
 * It then seeds each flow from the stored value or the enum default and launches IO coroutines
 * that fetch fresh values for three of the switches with the client token. The internal uploader
 * switch is fetched only after login, with the user's token. Every successful fetch stores the
 * value with a success timestamp and then emits it, while a failed fetch leaves both the cache and
 * the flow unchanged.
 */
package app.brisaria.android.data.metaconfig.impl

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import app.brisaria.android.common.constants.BrisariaServer
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.data.BrisariaServerFacade
import app.brisaria.android.data.metaconfig.MetaConfig
import app.brisaria.android.data.metaconfig.impl.endpoints.Endpoints
import com.brisaria.sdk.util.MAPGraphQLClient
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class MetaConfigCustomImpl(private val context: Context, private val coroutineScope: CoroutineScope) : MetaConfig {

    companion object {
        private const val TAG = "MetaConfigCustomImpl"

        private const val HOST = BrisariaServer.DOMAIN
        const val SESSION_CONFIG_ENDPOINT = "mobileconfig"
        const val SESSIONLESS_CONFIG_ENDPOINT = "mobileconfigsessionless"

        private const val INTERNAL_UPLOADER_PREFERENCE_KEY = "pref_mly_internal_uploader_key"
        private const val LAST_INTERNAL_UPLOADER_CHECK_SUCCESS_KEY = "pref_internal_uploader_check_key"

        private const val FIREBASE_CRASHLYTICS_PREFERENCE_KEY = "pref_firebase_crashlytics_allowed_key"
        private const val LAST_FIREBASE_CRASHLYTICS_CHECK_SUCCESS_KEY = "pref_firebase_crashlytics__allowed_check_key"

        private const val GA_PREFERENCE_KEY = "pref_ga_allowed_key"
        private const val LAST_GA_CHECK_SUCCESS_KEY = "pref_ga_allowed_check_key"

        private const val VRS_PREFERENCE_KEY = "pref_vrs_config_key"
        private const val LAST_VRS_CHECK_SUCCESS_KEY = "pref_vrs_config_check_key"

        /**
         * Fourteen days in milliseconds: 14 × 24 × 60 × 60 × 1000 = 1,209,600,000, which still
         * fits in an Int.
         */
        private const val CACHE_TIMEOUT = 14 * 24 * 60 * 60 * 1000 // 14 days
    }

    /**
     * Shared by every fetch; its calls block, so loadBoolean is only invoked from coroutines on
     * Dispatchers.IO.
     */
    private val client: OkHttpClient = MAPGraphQLClient.getCertificatePinningOkHttpClient()

    private val isGaAllowed: MutableStateFlow<Boolean>
    private val isFireCrashlyticsAllowed: MutableStateFlow<Boolean>
    private val internalUploader: MutableStateFlow<Boolean>
    private val isVrsUploadEnabled: MutableStateFlow<Boolean>

    /**
     * Order matters here: checkTimeout runs before any preference is read so that expired values
     * fall back to the enum defaults, and each flow is assigned before the coroutine that emits
     * into it is launched.
     */
    init {
        // drop cached values that are older than the cache timeout
        checkTimeout()

        // set up ga
        val currentIsGaAllowed = getPreferences().getBoolean(
                GA_PREFERENCE_KEY,
                MetaConfig.Config.GA_ALLOWED.defaultValue as Boolean
        )
        BrisariaLogger.d(TAG, "Current ga $currentIsGaAllowed")
        isGaAllowed = MutableStateFlow(currentIsGaAllowed)

        coroutineScope.launch(Dispatchers.IO) {
            loadGaConfig(BrisariaServerFacade.CLIENT_TOKEN)
        }

        // set up firebase crashlytics
        val currentIsFirebaseCrashlyticsAllowed = getPreferences().getBoolean(
                FIREBASE_CRASHLYTICS_PREFERENCE_KEY,
                MetaConfig.Config.FIREBASE_CRASHLYTICS_ALLOWED.defaultValue as Boolean
        )
        BrisariaLogger.d(TAG, "Current frbcr $currentIsFirebaseCrashlyticsAllowed")
        isFireCrashlyticsAllowed = MutableStateFlow(currentIsFirebaseCrashlyticsAllowed)

        coroutineScope.launch(Dispatchers.IO) {
            loadFirebaseCrashlyticsConfig(BrisariaServerFacade.CLIENT_TOKEN)
        }


        // set up internal uploader
        val isInternalUploader = getPreferences().getBoolean(
                INTERNAL_UPLOADER_PREFERENCE_KEY,
                MetaConfig.Config.INTERNAL_UPLOADER.defaultValue as Boolean
        )
        BrisariaLogger.d(TAG, "Current internal uploader status $isInternalUploader")
        // Seeded only; unlike the other switches, no fetch is launched here, as the refresh
        // happens in onUserLogin.
        internalUploader = MutableStateFlow(isInternalUploader)

        // vrs override
        val currentIsVrsEnabled = getPreferences().getBoolean(
            VRS_PREFERENCE_KEY,
            MetaConfig.Config.VRS_UPLOADING_ENABLED.defaultValue as Boolean
        )
        BrisariaLogger.d(TAG, "Current VRS $currentIsVrsEnabled")
        isVrsUploadEnabled = MutableStateFlow(currentIsVrsEnabled)

        coroutineScope.launch(Dispatchers.IO) {
            loadVrsUploaderConfig(BrisariaServerFacade.CLIENT_TOKEN)
        }
    }

    private fun getPreferences(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Uses the user's token rather than the client token, and this is the only place the internal
     * uploader switch is refreshed from the server.
     */
    override fun onUserLogin(authToken: String) {
        coroutineScope.launch(Dispatchers.IO) {
            loadInternalUploaderConfig(authToken)
        }
    }

    /**
     * Removes only the stored value, so the next construction seeds this switch from the enum
     * default; its success timestamp is left in place.
     */
    override fun onUserLogout() {
        getPreferences().edit().remove(INTERNAL_UPLOADER_PREFERENCE_KEY).apply()
    }

    /**
     * The when is exhaustive over the enum, so a new Config constant will not compile until it is
     * mapped to a flow here; callers get the live flow, not a snapshot.
     */
    override fun observeConfig(config: MetaConfig.Config): StateFlow<Boolean> {
        return when (config) {
            MetaConfig.Config.GA_ALLOWED -> {
                isGaAllowed
            }

            MetaConfig.Config.FIREBASE_CRASHLYTICS_ALLOWED -> {
                isFireCrashlyticsAllowed
            }

            MetaConfig.Config.INTERNAL_UPLOADER -> {
                internalUploader
            }

            MetaConfig.Config.VRS_UPLOADING_ENABLED -> {
                isVrsUploadEnabled
            }
        }
    }

    /**
     * Removes a cached switch when its last success timestamp is more than CACHE_TIMEOUT ms in the
     * past, leaving the timestamp itself in place.
     */
    private fun checkTimeout() {
        val time = System.currentTimeMillis()
        val edit = getPreferences().edit()

        // A missing timestamp defaults to now, so values never fetched are kept. Example: last
        // success at T and now T plus 15 days gives T < T plus 1 day, so the value is removed; at
        // T plus 13 days the test is T < T minus 1 day and it stays.
        if (getPreferences().getLong(LAST_INTERNAL_UPLOADER_CHECK_SUCCESS_KEY, time) < time - CACHE_TIMEOUT) {
            edit.remove(INTERNAL_UPLOADER_PREFERENCE_KEY).apply()
        }

        if (getPreferences().getLong(LAST_GA_CHECK_SUCCESS_KEY, time) < time - CACHE_TIMEOUT) {
            edit.remove(GA_PREFERENCE_KEY).apply()
        }

        if (getPreferences().getLong(LAST_FIREBASE_CRASHLYTICS_CHECK_SUCCESS_KEY, time) < time - CACHE_TIMEOUT) {
            edit.remove(FIREBASE_CRASHLYTICS_PREFERENCE_KEY).apply()
        }

        if (getPreferences().getLong(LAST_VRS_CHECK_SUCCESS_KEY, time) < time - CACHE_TIMEOUT) {
            edit.remove(VRS_PREFERENCE_KEY).apply()
        }

        edit.apply()
    }

    /**
     * Returns early on a null result, so a failed fetch neither refreshes the timestamp nor
     * changes the flow; the three loaders below follow the same pattern.
     */
    private suspend fun loadInternalUploaderConfig(authToken: String) {
        val newVal = loadBoolean(authToken, Endpoints.internalUploader) ?: return

        getPreferences().edit()
                .putLong(LAST_INTERNAL_UPLOADER_CHECK_SUCCESS_KEY, System.currentTimeMillis())
                .putBoolean(INTERNAL_UPLOADER_PREFERENCE_KEY, newVal)
                .apply()

        // Emitted after persisting, so the stored value is already written when collectors react;
        // a StateFlow does not re-notify collectors when the new value equals the current one.
        internalUploader.emit(newVal)

        BrisariaLogger.d(TAG, "Config internal uploader is $newVal")
    }

    private suspend fun loadVrsUploaderConfig(authToken: String) {
        val newVal = loadBoolean(authToken, Endpoints.vrsUploader) ?: return

        getPreferences().edit()
            .putLong(LAST_VRS_CHECK_SUCCESS_KEY, System.currentTimeMillis())
            .putBoolean(VRS_PREFERENCE_KEY, newVal)
            .apply()

        isVrsUploadEnabled.emit(newVal)

        BrisariaLogger.d(TAG, "Config forced VRS is $newVal")
    }

    private suspend fun loadGaConfig(authToken: String) {
        val newVal = loadBoolean(authToken, Endpoints.gaEndpoint) ?: return

        getPreferences().edit()
                .putLong(LAST_GA_CHECK_SUCCESS_KEY, System.currentTimeMillis())
                .putBoolean(GA_PREFERENCE_KEY, newVal)
                .apply()

        isGaAllowed.emit(newVal)

        BrisariaLogger.d(TAG, "Config ga allowed is $newVal")
    }

    private suspend fun loadFirebaseCrashlyticsConfig(authToken: String) {
        val newVal = loadBoolean(authToken, Endpoints.firebaseAnalyticsEndpoint) ?: return

        getPreferences().edit()
                .putLong(LAST_FIREBASE_CRASHLYTICS_CHECK_SUCCESS_KEY, System.currentTimeMillis())
                .putBoolean(FIREBASE_CRASHLYTICS_PREFERENCE_KEY, newVal)
                .apply()

        isFireCrashlyticsAllowed.emit(newVal)

        BrisariaLogger.d(TAG, "Config frbcr allowed is $newVal")
    }

    /**
     * Blocking call that returns the server's switch value, or null when the URL cannot be parsed,
     * the request throws, the status is not successful, or the body is missing or unreadable.
     */
    private fun loadBoolean(authToken: String, configEndpoint: ConfigEndpoint): Boolean? {
        BrisariaLogger.d(TAG, "Loading config ${configEndpoint.param.logTag}");

        // toHttpUrlOrNull below only parses http or https URLs, so this string yields null, and
        // thus no fetch, unless HOST includes a scheme.
        var mcUrl = "${HOST}/${configEndpoint.endpoint}"

        val body = "".toRequestBody(BrisariaServerFacade.jsonMediaType)
        val params = mapOf(Pair("queries", "${configEndpoint.param.configName}:${configEndpoint.param.paramName}"))

        val url = mcUrl.toHttpUrlOrNull() ?: return null
        val builder = url.newBuilder()
        for (entry in params) {
            builder.addQueryParameter(entry.key, entry.value)
        }
        val httpUrl = builder.build()

        // The later method call overrides get, so the request is sent as a POST with an empty JSON
        // body, and the token travels in an OAuth Authorization header.
        val request = Request.Builder()
                .addHeader("Authorization", "OAuth $authToken")
                .url(httpUrl)
                .get()
                .method("POST", body)
                .build()

        val resp = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            BrisariaLogger.i(TAG, "Can't get config", e)
            return null
        }

        if (!resp.isSuccessful) {
            BrisariaLogger.d(TAG, "Config response is unsuccessful");
            resp.close()
            return null
        }

        val respBodyStr = try {
            // Spaces are stripped so that JSON written as "pname": "x" still matches the substring
            // checks below; a null body returns null.
            resp.body?.string()?.replace(" ", "") ?: return null
        } catch (e: IOException) {
            BrisariaLogger.i(TAG, "Can't parse config response", e)
            return null
        }

        // the value is true only if the raw response names the parameter and carries a boolean of 1
        val newVal = respBodyStr.contains("pname\":\"${configEndpoint.param.paramName}")
                && respBodyStr.contains("bln\":1")

        BrisariaLogger.d(TAG, "Config ${configEndpoint.param.logTag} loaded value $newVal")

        // Any successful response lacking either substring yields false rather than null, so the
        // callers store and emit false in that case.
        return newVal
    }

}
