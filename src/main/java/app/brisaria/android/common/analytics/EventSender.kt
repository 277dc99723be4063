/*
 * Posts analytics payloads to the logging endpoint. Both public sendEvent overloads launch a
 * coroutine on the IO dispatcher in the application scope and return at once. logEvent chooses the
 * token, doRequest performs the blocking POST through postWhenAuth and parses the reply. IO and
 * JSON errors are logged at debug level and not rethrown, so a failed send does not reach the
 * caller.
 */
package app.brisaria.android.common.analytics

import app.brisaria.android.common.constants.BrisariaServer
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.presentation.BrisariaApplication
import com.google.gson.JsonObject
import com.brisaria.sdk.logger.MAPSdkLogger
import com.brisaria.sdk.util.MAPGraphQLClient
import com.brisaria.sdk.util.UserAgentInterceptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * EventSender
 *
 * Exposes HTTP calls for logging Events
 */
object EventSender {
    fun sendEvent(payload: JsonObject) {
        BrisariaApplication.applicationScope.launch(Dispatchers.IO) {
            logEvent(payload)
        }
    }

    fun sendEvent(payload: JsonObject, authToken: String) {
        BrisariaApplication.applicationScope.launch(Dispatchers.IO) {
            logEvent(payload, authToken)
        }
    }

    /**
     * An explicit token wins; otherwise the stored access token is read when the coroutine runs,
     * not when the event was created.
     */
    private fun logEvent(payload: JsonObject, userAccessToken: String? = null) =
        try {
            doRequest(
                userAccessToken ?: AuthenticationControllerImpl.accessToken.value,
                payload
            )
        } catch (ioException: java.io.IOException) {
            MAPSdkLogger.d("IOError sending logs", ioException.localizedMessage)
        } catch (jsonException: org.json.JSONException) {
            MAPSdkLogger.d("JsonError sending logs", jsonException.localizedMessage)
        }

    @Throws(java.io.IOException::class, org.json.JSONException::class)
    private fun doRequest(accessToken: String, payload: JsonObject): Boolean {
        val logRes: Response = sendActivityLogs(accessToken, payload)
        // use closes the response on both the early-return and the fall-through path.
        logRes.use {
            if (logRes.code == 200 && logRes.body != null) {
                val res = JSONObject(logRes.body!!.string())
                return res.getBoolean("success")
            }
        }
        return false
    }

    @Throws(java.io.IOException::class)
    fun sendActivityLogs(
        authToken: String,
        payload: JsonObject
    ): Response {
        return postWhenAuth(LOGGING, payload.toString(), authToken)
    }

    @Throws(java.io.IOException::class)
    fun postWhenAuth(
        url: String,
        json: String,
        authToken: String
    ): Response {
        val body: RequestBody = RequestBody.create(JSON, json)

        val request = Request.Builder()
            .addHeader("accept-language", "en")
            .addHeader("Authorization", "OAuth $authToken")
            .url(url)
            .post(body)
            .build()

        // execute blocks the calling thread, which is why callers go through sendEvent's IO
        // coroutine.
        return certificatePinningOkHttpClientWithUserAgent
            .newCall(request).execute()
    }

    /**
     * A custom getter, so the MAPGraphQLClient factory is called on every request rather than
     * once.
     */
    val certificatePinningOkHttpClientWithUserAgent: OkHttpClient
        get() = MAPGraphQLClient.getCertificatePinningOkHttpClientWithUserAgent(UserAgentInterceptor())

    /** Brisaria logging URL. */
    private const val LOGGING =
        "${BrisariaServer.DOMAIN}/logging"

    /** Media type constant. */
    private val JSON: MediaType =
        "application/json; charset=utf-8".toMediaType()
}
