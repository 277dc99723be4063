/*
 * Delivers analytics payloads to the logging endpoint on the server domain. sendEvent launches a
 * coroutine on the IO dispatcher in the application scope, logEvent resolves the access token and
 * logs network and JSON errors, doRequest reads the response, and postWhenAuth performs the
 * blocking POST with an OAuth header. Callers of sendEvent get no result back.
 */
package app.brisaria.android.common.analytics.providers.meta

import app.brisaria.android.common.constants.BrisariaServer
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.presentation.BrisariaApplication
import com.google.gson.JsonObject
import com.brisaria.sdk.util.MAPGraphQLClient
import com.brisaria.sdk.util.UserAgentInterceptor
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

object NetworkRequestsHandler {

    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * The endpoint URL is built at compile time from the server domain constant.
     */
    private const val LOGGING = "${BrisariaServer.DOMAIN}/logging"

    private fun getNetworkClient(): OkHttpClient {
        // Called once for every request, so each POST goes through the certificate-pinning client
        // with the user agent interceptor.
        return MAPGraphQLClient.getCertificatePinningOkHttpClientWithUserAgent(UserAgentInterceptor())
    }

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

    private fun logEvent(payload: JsonObject, userAccessToken: String? = null) {
        try {
            // An explicit token wins; otherwise the current value held by
            // AuthenticationControllerImpl is read when the coroutine runs. The boolean returned
            // by doRequest is ignored.
            doRequest(userAccessToken?: AuthenticationControllerImpl.accessToken.value, payload)
        } catch (e: IOException) {
            val msg = e.localizedMessage ?: "No message"
            BrisariaLogger.d("IOError sending logs", msg)
        } catch (e: JSONException) {
            val msg = e.localizedMessage ?: "No message"
            BrisariaLogger.d("JsonError sending logs", msg)
        }
    }

    @Throws(IOException::class, JSONException::class)
    private fun doRequest(accessToken: String, payload: JsonObject): Boolean {
        // use closes the response and its body on every path, including when parsing throws.
        sendActivityLogs(accessToken, payload).use { logRes ->
            if (logRes.code == 200) {
                val body = logRes.body
                if (body != null) {
                    // This is true only for HTTP 200 with a body whose success field is true; a
                    // missing success field or a body that is not JSON throws JSONException, which
                    // logEvent catches.
                    return JSONObject(body.string()).getBoolean("success")
                }
            }
        }
        return false
    }

    @Throws(IOException::class)
    fun sendActivityLogs(authToken: String, payload: JsonObject): Response {
        val s: String = payload.toString()
        return postWhenAuth(LOGGING, s, authToken)
    }

    @Throws(IOException::class)
    fun postWhenAuth(url: String, json: String, authToken: String): Response {
        val body = json.toRequestBody(JSON)
        val request = Request.Builder()
            .addHeader("accept-language", "en")
            .addHeader("Authorization", "OAuth $authToken")
            .url(url)
            .post(body)
            .build()
        // execute blocks until the response arrives, so it must not run on the Android main
        // thread; sendEvent keeps it off that thread by dispatching to Dispatchers.IO.
        return getNetworkClient().newCall(request).execute()
    }
}
