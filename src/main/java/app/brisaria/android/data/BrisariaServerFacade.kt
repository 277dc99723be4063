/*
 * Sends the app's requests to the server in two styles over one shared OkHttp client. Blocking
 * methods build GET or POST requests by hand and return the raw OkHttp Response, which the caller
 * must read and close. Suspend overrides go through a Retrofit GraphQL interface and return
 * SafeResult values. Every hand-built request except logout passes through get or post and then
 * withQueryParams, so it carries a locale query parameter taken from the device unless the caller
 * supplies one. The email/password sign-up and login helpers read status codes themselves: 400 and
 * 500 bodies become typed exceptions, and a successful login is packed into a string array laid
 * out by the *_POS constants.
 */
package app.brisaria.android.data

import android.annotation.SuppressLint

import androidx.annotation.WorkerThread

import app.brisaria.android.common.BuildConfigProxy
import app.brisaria.android.common.constants.BrisariaServer
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.common.network.retrofit.SafeResult
import app.brisaria.android.common.network.retrofit.adapter.SafeResultCallAdapterFactory
import app.brisaria.android.data.account.information.AccountInfoRequestVariables
import app.brisaria.android.data.account.information.AccountInformationApiFacade
import app.brisaria.android.data.account.information.GetAccountInfoResponse
import app.brisaria.android.data.account.information.RequestAccountInfoResponse
import app.brisaria.android.data.account.information.RequestAccountInformationRequest
import app.brisaria.android.data.captures.remote.network.FeedApiFacade
import app.brisaria.android.data.captures.remote.network.api.delete.DeletionApiFacade
import app.brisaria.android.data.captures.remote.network.api.delete.ImagesDeletionRequestBody
import app.brisaria.android.data.captures.remote.network.api.delete.ImagesDeletionRequestVariables
import app.brisaria.android.data.captures.remote.network.api.delete.ImagesDeletionResponse
import app.brisaria.android.data.captures.remote.network.api.feed.FeedRequestBody
import app.brisaria.android.data.captures.remote.network.api.feed.FeedRequestVariables
import app.brisaria.android.data.captures.remote.network.api.feed.FeedResponse
import app.brisaria.android.data.captures.remote.network.api.image.ImageDetailsRequestBody
import app.brisaria.android.data.captures.remote.network.api.image.ImageDetailsRequestVariables
import app.brisaria.android.data.captures.remote.network.api.image.ImageDetailsResponse
import app.brisaria.android.data.captures.remote.network.api.profile.GetUserProfileApiFacade
import app.brisaria.android.data.captures.remote.network.api.profile.GetUserProfileRequestBody
import app.brisaria.android.data.captures.remote.network.api.profile.GetUserProfileResponse
import app.brisaria.android.data.captures.remote.network.api.profile.GetUserProfileVariables
import app.brisaria.android.data.captures.remote.network.api.profile.UpdateUserProfileImageApiFacade
import app.brisaria.android.data.captures.remote.network.api.profile.UpdateUserProfileImageRequestBody
import app.brisaria.android.data.captures.remote.network.api.profile.UpdateUserProfileImageResponse
import app.brisaria.android.data.captures.remote.network.api.profile.UpdateUserProfileImageVariables
import app.brisaria.android.data.captures.remote.network.api.profile.UpdateUsernameAndDescriptionApiFacade
import app.brisaria.android.data.captures.remote.network.api.profile.UpdateUsernameAndDescriptionRequestBody
import app.brisaria.android.data.captures.remote.network.api.profile.UpdateUsernameAndDescriptionResponse
import app.brisaria.android.data.captures.remote.network.api.profile.UpdateUsernameAndDescriptionVariables
import app.brisaria.android.domain.model.authentication.Token
import app.brisaria.android.presentation.BrisariaApplication

import com.google.gson.JsonObject
import com.brisaria.sdk.util.MAPGraphQLClient

import java.io.IOException
import java.io.InterruptedIOException
import java.io.UnsupportedEncodingException
import java.net.URI
import java.net.URLEncoder

import libraries.passwordencryption.model.PasswordEncryptionKey

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * One instance implements all six remote facade interfaces. Every suspend override below delegates
 * to the single Retrofit proxy in graphQpi and passes its SafeResult back unchanged.
 */
@SuppressLint("NonSafeUriCreation", "StringFormatUse")
class BrisariaServerFacade : FeedApiFacade, DeletionApiFacade, UpdateUsernameAndDescriptionApiFacade,
    GetUserProfileApiFacade, UpdateUserProfileImageApiFacade, AccountInformationApiFacade {

    /**
     * Serves both as the Retrofit base URL and as the prefix of every hand-built URL, so changing
     * it moves both request paths together.
     */
    private val brisariaApi = BrisariaServer.DOMAIN

    /**
     * Shared by the Retrofit proxy and by get, post and logout, so any interceptor or setting on
     * this client applies to both request styles.
     */
    private val client: OkHttpClient = MAPGraphQLClient.getCertificatePinningOkHttpClient()

    /**
     * Built eagerly when the facade is constructed. Gson turns the typed request bodies into JSON,
     * and the SafeResult adapter factory lets BrisariaGraphQlApi methods declare SafeResult return
     * types.
     */
    private val graphQpi: BrisariaGraphQlApi = Retrofit.Builder()
        .client(client)
        .baseUrl(brisariaApi)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(SafeResultCallAdapterFactory())
        .build()
        .create(BrisariaGraphQlApi::class.java)

    /**
     * Recomputed on every read, so a change to the device language reaches the next request
     * without recreating the facade.
     */
    private val defaultLocale: String
        get() {
            val context = BrisariaApplication.application.applicationContext
            // Takes the first entry of the device's preferred locale list. Locale.toString gives a
            // form such as "en_US" for US English.
            return context.resources.configuration.locales.get(0).toString()
        }

    @Throws(IOException::class)
    fun fetchOrganizations(userId: String, authToken: String): Response {
        // The whole GraphQL document travels as the doc query parameter of a GET URL. trim removes
        // only the outer whitespace, so the inner line breaks and indentation stay in the value.
        val req = """
            $brisariaApi/graphql?doc=query 
            getOrganizations { 
              fetch__User(id:"$userId") { 
                organizations { 
                  nodes { 
                    id, name, description, profile_photo_url, 
                  } 
                } 
              }
            }
    """.trim()
        // Authenticated by the caller's token sent as an "OAuth <token>" Authorization header. The
        // caller owns the returned Response.
        return get(req, authToken)
    }

    @Throws(IOException::class)
    private fun fetchUserName(userId: String, authToken: String): Response {
        val req = """$brisariaApi/graphql?doc=query getUsername 
      { fetch__User(id:"$userId") { username } }""".trimMargin()
        return get(req, authToken)
    }

    @Throws(IOException::class)
    fun searchFor(
        searchString: String,
        authToken: String,
        locale: String
    ): Response {

        val url =
            "$brisariaApi/location_search"
        return get(
            url, authToken, params = mutableMapOf(
                DefaultQueryParam.QUERY.param to searchString,
                DefaultQueryParam.ACCESS_TOKEN.param to authToken,
                DefaultQueryParam.LOCALE.param to locale
            )
        )
    }

    @Throws(IOException::class)
    fun fetchLeaderboard(locationKey: String): Response {
        val url = "$brisariaApi/graphql"
        // variables is added as a JSON-encoded string, not as a nested object. For locationKey
        // "abc", the body holds doc_id plus "variables":"{\"locationKey\":\"abc\"}".
        val requestJson = JsonObject().apply {
            addProperty("doc_id", "9541386835928714")
            addProperty("variables", JsonObject().apply {
                addProperty("locationKey", locationKey)
            }.toString())
        }.toString()
        // No headers argument is passed, so post sends its default accept-language header.
        return post(
            url = url,
            requestBodyJson = requestJson,
            queryParams = mapOf(DefaultQueryParam.ACCESS_TOKEN.param to CLIENT_TOKEN)
        )
    }

    @Throws(IOException::class)
    fun loadUserFeedCount(userId: String, authToken: String): Response {
        val req = """$brisariaApi/graphql?doc=
          |query User {
          |  fetch__User(id:"$userId") {
          |    feed (first: null) {
          |      count
          |    }
          |  }
          |}""".trimMargin("|")
        return get(req, authToken)
    }

    @Throws(IOException::class)
    fun loadUserFeed(userId: String, authToken: String, pageSize: Int, cursor: String?): Response {
        // A null cursor leaves out the after clause and requests the first page. For example,
        // pageSize 20 with cursor "X" produces feed (first: 20, after: "X").
        val after = cursor?.let { ", after: \"$it\"" } ?: ""
        // trimMargin("|") strips each line up to and including its pipe, so the query lines line
        // up regardless of source indentation.
        val req = """$brisariaApi/graphql?doc=
          |query User {
          |  fetch__User(id:"$userId") {
          |    feed (first: $pageSize$after) {
          |      count
          |      nodes { type, status, image_id, thumb_url, item_count, created_at_seconds }
          |      page_info { start_cursor, end_cursor, has_next_page }
          |    }
          |  }
          |}""".trimMargin("|")
        return get(req, authToken)
    }

    /**
     * Suspend counterpart of the blocking loadUserFeed above. It differs by taking a Token and by
     * sending a stored document id with typed variables instead of an inline query.
     */
    override suspend fun loadUserFeed(
        userId: String,
        token: Token,
        pageSize: Int,
        cursor: String?
    ): SafeResult<FeedResponse> {
        // Token.getAsAuthorizationString builds the full header value, so unlike get, no "OAuth "
        // prefix is added here.
        return graphQpi.queryFeed(
            token.getAsAuthorizationString(),
            FeedRequestBody(
                docId = "9155168287916451",
                variables = FeedRequestVariables(
                    userId = userId,
                    pageSize = pageSize,
                    cursor = cursor
                )
            )
        )
    }

    /**
     * Same stored-document pattern as the feed: a fixed doc id, and only the image id as
     * variables.
     */
    override suspend fun loadImageDetails(
        imageId: String,
        token: Token
    ): SafeResult<ImageDetailsResponse> {
        return graphQpi.queryImageDetails(
            token.getAsAuthorizationString(),
            ImageDetailsRequestBody(
                docId = "6497151663731127",
                variables = ImageDetailsRequestVariables(imageId)
            )
        )
    }

    @Throws(IOException::class)
    fun getMapStyles(): Response {
        val url = "$brisariaApi/map_styles"
        return get(url, CLIENT_TOKEN)
    }

    @Throws(IOException::class)
    fun loadBadgesData(userKey: String, authToken: String): Response {
        val req = """$brisariaApi/graphql?doc=query {
              |fetch__Badge(id: $userKey) {
              |  country_leader,
              |  segment_id,
              |  username,
              |  id,
              |  streak_length,
              |  global_leader,
              |}
              |}
          """.trimMargin("|")
        return get(req, authToken)
    }

    @Throws(IOException::class)
    fun loadUserProfile(userName: String, authToken: String): Response {
        val url    = "$brisariaApi/graphql"
        val requestJson = JsonObject().apply {
            addProperty("doc_id", "6718011404946468")
            addProperty("variables", JsonObject().apply {
                addProperty("username", userName)
            }.toString())
        }.toString()
        return post(
            url = url,
            requestBodyJson = requestJson,
            queryParams = mapOf(DefaultQueryParam.ACCESS_TOKEN.param to CLIENT_TOKEN)
        )
    }

    /**
     * Either field may be null. The Gson created by GsonConverterFactory.create() leaves null
     * fields out of the JSON by default.
     */
    override suspend fun updateUsernameAndDescription(
        userName: String?,
        description: String?,
        token: Token
    ): SafeResult<UpdateUsernameAndDescriptionResponse> {
        return graphQpi.queryUpdateUsernameAndDescription(
            token.getAsAuthorizationString(),
            UpdateUsernameAndDescriptionRequestBody(
                docId = "28282317461359596",
                variables = UpdateUsernameAndDescriptionVariables(
                    username = userName,
                    description = description
                ),
            )
        )
    }

    /**
     * baseImage is passed through unchanged inside the variables object.
     */
    override suspend fun updateUserProfileImage(
        baseImage: String,
        token: Token
    ): SafeResult<UpdateUserProfileImageResponse> {
        return graphQpi.queryUpdateProfileImage(
            token.getAsAuthorizationString(),
            UpdateUserProfileImageRequestBody(
                docId = "8734608726608917",
                variables = UpdateUserProfileImageVariables(
                    baseImage = baseImage
                )
            )
        )
    }

    /**
     * Blocks on execute, hence the worker-thread annotation. Passing headers replaces post's
     * default map, so this request carries Authorization but no accept-language header.
     * IOException propagates to the caller.
     */
    @WorkerThread
    fun requestEmailChange(email: String, token: Token.UserToken): Response {
        val url = "$brisariaApi/request_update_email"
        val headers = mapOf("Authorization" to token.getAsAuthorizationString())
        val requestJson = JsonObject().apply {
            addProperty("new_email", email)
        }.toString()
        return post(
            url = url,
            headers = headers,
            requestBodyJson = requestJson
        )
    }

    /**
     * A null result means the request threw an IOException. A non-null Response may still have a
     * non-2xx status, which the caller has to check.
     */
    @WorkerThread
    fun verifyEmailAfterEmailChangeRequest(nonce: String, token: Token.UserToken): Response? {
        return try {
            val url = "$brisariaApi/update_email"
            val headers = mapOf("Authorization" to token.getAsAuthorizationString())
            val requestJson = JsonObject().apply {
                addProperty("nonce", nonce)
            }.toString()
            post(url = url, headers = headers, requestBodyJson = requestJson)
        } catch (ex: IOException) {
            null
        }
    }

    @WorkerThread
    fun confirmEmailAfterSignUp(
        email: String,
        nonce: String,
        token: Token.ApplicationToken
    ): Response? {

        return try {
            val url = "$brisariaApi/verify_email"
            val headers = mapOf("Authorization" to token.getAsAuthorizationString())
            val requestJson = JsonObject().apply {
                addProperty("nonce", nonce)
                addProperty("email", email)
            }.toString()
            post(url = url, headers = headers, requestBodyJson = requestJson)
        } catch (ex: IOException) {
            null
        }
    }

    /**
     * Fetches a profile by user id through the Retrofit proxy, not by username like
     * loadUserProfile.
     */
    override suspend fun getUserProfileById(
        userId: String,
        token: Token
    ): SafeResult<GetUserProfileResponse> {
        return graphQpi.queryUserProfile(
            token.getAsAuthorizationString(),
            GetUserProfileRequestBody(
                docId = "8943322145751005",
                variables = GetUserProfileVariables(userId = userId)
            )
        )
    }
    @Throws(IOException::class)
    fun loadUserLeaderboardStats(userId: String, authToken: String): Response {
        val req = """$brisariaApi/graphql?doc=query {
          |fetch__MissionLeaderboards(id: $userId) {
          |total_km,total_images,total_missions,username
          |}
          |}""".trimMargin("|")
        return get(req, authToken)
    }

    @Throws(IOException::class, JSONException::class, InterruptedIOException::class)
    fun getPwdEncryptionKey(authToken: String): PasswordEncryptionKey? {
        val pwdKeyUrl = "$brisariaApi/pwd_key_fetch"
        val pwdKeyRes = get(
            pwdKeyUrl, authToken, mapOf(
                DefaultQueryParam.VERSION.param to "2",
                DefaultQueryParam.ACCESS_TOKEN.param to CLIENT_TOKEN
            )
        )
        // Only a 200 is parsed. A missing key_id, public_key or seconds_to_live throws
        // JSONException, and a null body yields null.
        if (pwdKeyRes.code == 200) {
            // ResponseBody.string() reads the whole body and closes it, so this path needs no
            // separate close.
            val jsonRes = pwdKeyRes.body?.let { JSONObject(it.string()) }
            return jsonRes?.run {
                PasswordEncryptionKey(
                    this.getInt("key_id"),
                    this.getString("public_key"),
                    this.getLong("seconds_to_live")
                )
            }
        }
        // Any non-200 status closes the response and returns null rather than throwing.
        pwdKeyRes.close()
        return null
    }

    @Throws(Exception::class)
    fun userSignUpEmail(username: String?, email: String?, pass: String?): Array<String> {
        val nameValuePairs = JsonObject()
        nameValuePairs.apply {
            addProperty("username", username)
            addProperty("email", email)
            addProperty("password", pass)
        }
        return signUp(nameValuePairs)
    }

    @Throws(Exception::class)
    fun userSignInWithEmailPwd(user: String?, pass: String?): Array<String> {
        BrisariaLogger.d(TAG, "User sign in")
        return getTokensEmailPwd(user, pass)
    }

    @Throws(Exception::class)
    fun deleteAccount(
        email: String,
        password: String?,
        reason: String,
        deleteImages: Boolean
    ): Response {
        // Logs in again with the given credentials first. A wrong password throws
        // HandledServerError here, before any deletion request is sent.
        val tokens = getTokensEmailPwd(email, password)
        BrisariaLogger.d(TAG, "Password confirmed. Deleting a user.")
        // reason is JSON-quoted and then form-encoded. For example, moving on becomes "moving on"
        // and then %22moving+on%22 in the URL.
        val req = """
          $brisariaApi/graphql?doc=mutation deleteAccount { 
            request_user_account_deletion(user_id:"${tokens[USER_UUID_POS].encodeUrl()}", reason:${JSONObject.quote(reason).encodeUrl()}, delete_images:$deleteImages) { 
              id 
            } 
          } 
        """.trim()
        // The deletion runs under the freshly issued token from the login array, not under any
        // earlier session.
        return get(req, tokens[JWT_TOKEN_POS])
    }

    @Throws(Exception::class)
    fun reportImage(
        authToken: String,
        imageId: String,
        reason: ImageReportReason,
        comment: String? = null
    ): Response {
        BrisariaLogger.d(TAG, "Reporting image.")
        // A null comment makes commentPart null, and the template substitutes an empty string, so
        // the clause drops out entirely.
        val commentPart = comment?.run { "comment:${JSONObject.quote(this).encodeUrl()}," }
        val req = """
          $brisariaApi/graphql?doc=mutation reportImage { 
            report_image(
              image_id:"$imageId",
              reason:"${reason.value}"
              ${commentPart ?: ""}
            ) { 
              id 
            } 
          } 
        """.trim()
        return get(req, authToken)
    }

    /**
     * Sends the user id together with the full list of image ids in one request.
     */
    override suspend fun deleteImages(
        userId: String,
        imageIds: List<String>,
        token: Token
    ): SafeResult<ImagesDeletionResponse> {
        return graphQpi.queryDeleteImages(
            token.getAsAuthorizationString(),
            ImagesDeletionRequestBody(
                docId = "7748468805249146",
                variables = ImagesDeletionRequestVariables(
                    userId = userId,
                    imageIds = imageIds
                )
            )
        )
    }

    @Throws(Exception::class)
    private fun signUp(payload: JsonObject): Array<String> {
        val signUpEndpoint = "$brisariaApi/signup"
        // Building a URI checks the endpoint's syntax and throws URISyntaxException before any
        // network call.
        val signUpUri = URI(signUpEndpoint)
        val signUpRes = post(
            url = signUpUri.toString(),
            requestBodyJson = payload.toString(),
            queryParams = mapOf(DefaultQueryParam.ACCESS_TOKEN.param to CLIENT_TOKEN)
        )
        when (signUpRes.code) {
            // A null body falls back to EMPTY_JSON, so the getJSONObject("error") that follows
            // throws JSONException rather than a NullPointerException.
            400 -> {
                val response = JSONObject(signUpRes.body?.string() ?: EMPTY_JSON)
                val error = response.getJSONObject("error")
                // When error_subcode is missing, the HTTP status 400 is used instead, which
                // parseErrorType maps to OTHER.
                val code = try {
                    error.getInt("error_subcode")
                } catch (e: JSONException) {
                    signUpRes.code
                }
                val errorMsg = error.getString("error_user_msg")
                val errorTitle = error.getString("error_user_title")
                BrisariaLogger.d(TAG, "$code $errorTitle: $errorMsg")
                throw HandledServerError(
                    errorTitle,errorMsg,code,
                    HandledServerError.parseErrorType(code)
                )
            }
            // For server errors only error.message is kept, and it is thrown as
            // BadRequestException.
            500 -> {
                val response = JSONObject(signUpRes.body?.string() ?: EMPTY_JSON)
                val errorMsg = response.getJSONObject("error").getString("message")
                throw BadRequestException(errorMsg)
            }
            200 -> {
                // The body is never read on success, so the response is closed explicitly. The
                // returned values come from the payload, not from the server.
                signUpRes.close()
                return arrayOf(
                    payload.get("username").asString,
                    payload.get("email").asString,
                    payload.get("password").asString,
                )
            }
            else -> {
                // Any status other than 200, 400 or 500 closes the response and throws a plain
                // Exception that names the status.
                val msg = "Could not sign up. ${signUpRes.code}"
                signUpRes.close()
                BrisariaLogger.i(TAG, msg)
                throw Exception(msg)
            }
        }
    }

    @Throws(Exception::class)
    private fun getTokensEmailPwd(
        email: String?, password: String?
    ): Array<String> {
        val signUpEndpoint = "$brisariaApi/login"
        val signInUri = URI(signUpEndpoint)
        val payload = JsonObject()
        payload.addProperty("email", email)
        payload.addProperty("password", password)
        val signUpRes = post(
            url = signInUri.toString(),
            requestBodyJson = payload.toString(),
            queryParams = mapOf(DefaultQueryParam.ACCESS_TOKEN.param to CLIENT_TOKEN)
        )
        // Unlike signUp, a 400 here with no error_subcode throws JSONException instead of falling
        // back to the status code.
        when (signUpRes.code) {
            400 -> {
                val jsonBadReqRes = JSONObject(signUpRes.body?.string() ?: EMPTY_JSON)
                val error = jsonBadReqRes.getJSONObject("error")
                val errorCode = error.getInt("error_subcode")
                val errorMsg = error.getString("error_user_msg")
                val errorTitle = error.getString("error_user_title")
                throw HandledServerError(
                    errorTitle,errorMsg,errorCode,
                    HandledServerError.parseErrorType(errorCode)
                )
            }
            500 -> {
                val jsonBadReqRes = JSONObject(signUpRes.body?.string() ?: EMPTY_JSON)
                val errorMsg = jsonBadReqRes.getJSONObject("error").getString("message")
                throw BadRequestException(errorMsg)
            }
            200 -> {
                // Reading the body with string() also closes signUpRes.
                val jsonSignUpSuccessRes = JSONObject(signUpRes.body?.string() ?: EMPTY_JSON)
                val authToken = jsonSignUpSuccessRes.getString("access_token")
                val userId = jsonSignUpSuccessRes.getString("user_id")
                // Starts as the email, so if the username lookup fails or has no body, the email
                // stands in as the username.
                var userName: Any = payload.get("email").asString
                // An IOException from this follow-up call propagates, even though the login itself
                // has already succeeded.
                val userNameRes = fetchUserName(userId, authToken)
                if (userNameRes.code == 200) {
                    val strRes = userNameRes.body?.string()
                    if (strRes != null) {
                        userName =
                            JSONObject(strRes).getJSONObject("data").getJSONObject("fetch__User")
                                .getString("username")
                    }
                }
                // Closed on every path, including when the lookup returned a non-200 status and
                // its body was never read.
                userNameRes.close()
                // Entries are laid out by the *_POS constants
                return arrayOf(
                    authToken, authToken, userName as String, payload.get("email").asString, "", userId
                )
            }
            else -> {
                val msg = "Could not log in. ${signUpRes.code}"
                signUpRes.close()
                BrisariaLogger.i(TAG, msg)
                throw Exception(msg)
            }
        }
    }

    @Throws(IOException::class)
    fun logout(authToken: String): Response {
        val logoutEndpoint = "$brisariaApi/logout"
        val request = Request.Builder().addHeader("Authorization", "OAuth $authToken")
            .url(logoutEndpoint).post("{}".toRequestBody(jsonMediaType)).build()
        return client.newCall(request).execute()
    }

    @Throws(IOException::class)
    fun resetPassword(email: String): Response {
        val resetPwdEndpoint =
            "$brisariaApi/reset_password?access_token=${URLEncoder.encode(CLIENT_TOKEN, "UTF-8")}"
        val payload = JsonObject().apply {
            addProperty("email", email)
        }
        return post(url = resetPwdEndpoint, requestBodyJson = payload.toString())
    }

    @Throws(IOException::class)
    fun updatePassword(email: String, nonce: String, password: String?): Response {
        val updatePasswordEndpoint =
            "$brisariaApi/update_password?access_token=${URLEncoder.encode(CLIENT_TOKEN, "UTF-8")}"
        val payload = JsonObject().apply {
            addProperty("email", email)
            addProperty("nonce", nonce)
            addProperty("password", password)
        }
        return post(url = updatePasswordEndpoint, requestBodyJson = payload.toString())
    }

    @Throws(IOException::class)
    fun post(
        url: String,
        requestBodyJson: String,
        headers: Map<String, String> = mapOf("accept-language" to "en"),
        queryParams: Map<String, String> = emptyMap()
    ): Response {
        // execute runs synchronously on the calling thread. The caller must close the returned
        // Response.
        return client.newCall(
            Request.Builder()
                .run {
                    headers.forEach { (n, v) -> addHeader(n, v) }
                    url(withQueryParams(url, queryParams))
                }
                .post(
                    requestBodyJson.toRequestBody(jsonMediaType)
                )
                .build()
        ).execute()
    }

    @Throws(IOException::class)
    fun get(url: String, authToken: String, params: Map<String, String> = emptyMap()): Response {
        return client.newCall(
            Request.Builder()
                .addHeader("Authorization", "OAuth $authToken")
                .url(withQueryParams(url, params))
                .get()
                .build()
        )
            .execute()
    }

    // Appends the given query parameters and falls back to the device locale when none is given
    private fun withQueryParams(urlString: String, params: Map<String, String>): HttpUrl {
        // toHttpUrlOrNull returns null for anything that is not a parseable http or https URL, and
        // that case ends in the IOException below.
        return urlString.toHttpUrlOrNull()?.newBuilder()?.run {
            params
                .filter { p -> p.value != null }
                .forEach { (n, v) -> addQueryParameter(n, v) }
            // The device locale is added only when the caller has no locale entry. With params
            // empty and a device locale of en_US, the URL gains locale=en_US.
            if (!params.containsKey(DefaultQueryParam.LOCALE.param)) {
                addQueryParameter(DefaultQueryParam.LOCALE.param, defaultLocale)
            }
            build()
        } ?: throw IOException("Can't parse url")
    }

    companion object {
        private const val TAG = "BrisariaServerFacade"
        /**
         * Joins a fixed prefix and two build-config values with "|". It is computed once, when the
         * companion is initialised, and is used wherever a request has no user token.
         */
        val CLIENT_TOKEN = "MLY|${BuildConfigProxy.APP_ID}|${BuildConfigProxy.APP_CLIENT_TOKEN}"
        /**
         * Fallback text for null bodies, so that JSONObject parsing itself succeeds.
         */
        private const val EMPTY_JSON = "{}"

        @Throws(UnsupportedEncodingException::class)
        private fun String.encodeUrl(): String = URLEncoder.encode(this, "UTF-8")
        /**
         * The getter builds a new MediaType on every access.
         */
        val jsonMediaType: MediaType get() = "application/json; charset=utf-8".toMediaType()

        /**
         * Index layout of the array that getTokensEmailPwd returns. Entries 0 and 1 hold the same
         * access token, entry 4 is always an empty string, and entry 5 is the user id.
         */
        const val JWT_TOKEN_POS  = 0
        const val UPLOAD_TOKEN_POS  = 1
        const val USERNAME_POS  = 2
        const val EMAIL_POS  = 3
        const val ORGANIZATIONS_POS  = 4
        const val USER_UUID_POS  = 5

        /**
         * Thrown when a sign-up or login request gets a 500 response, carrying the server's
         * error.message.
         */
        class BadRequestException(message: String) : Exception(message)

        /**
         * Query parameter names shared by the hand-built requests. Private, so callers outside
         * this facade cannot name them.
         */
        private enum class DefaultQueryParam(val param: String) {
            LOCALE("locale"), QUERY("query"), VERSION("version"), ACCESS_TOKEN("access_token")
        }

        /**
         * Carries the server's user-facing title and message, the subcode, and the resolved type.
         * No message is passed to Exception, so its message is null.
         */
        class HandledServerError(val userErrorTitle: String?, val userErrorDescription: String?,val errorCode: Int?, val errorType: ErrorType) : Exception() {
            companion object {
                /**
                 * Maps the twelve known subcodes to their ErrorType. A null code or any other
                 * value, such as the fallback status 400, yields OTHER.
                 */
                fun parseErrorType(code : Int?): ErrorType {
                    return when (code) {
                        1691004 -> ErrorType.INVALID_EMAIL
                        3404005 -> ErrorType.UNCONFIRMED_EMAIL
                        1348092 -> ErrorType.INCORRECT_PASSWORD
                        1348028 -> ErrorType.UNRECOGNIZED_EMAIL
                        3404003 -> ErrorType.RATE_LIMITED
                        3404004 -> ErrorType.PASSWORD_RESET_REQUIRED
                        3404007 -> ErrorType.EMAIL_TAKEN
                        3404006 -> ErrorType.INVALID_USERNAME
                        3404008 -> ErrorType.USERNAME_TAKEN
                        3404013 -> ErrorType.SERVER_UPLOAD_FAILED
                        3404014 -> ErrorType.QUERY_TIMEOUT
                        3404018 -> ErrorType.INVALID_FILE_HANDLE
                        else -> ErrorType.OTHER
                    }
                }

                /**
                 * Thirteen values, with OTHER as the catch-all. The declaration order differs from
                 * the order of the mapping above.
                 */
                enum class ErrorType {
                    INVALID_EMAIL,
                    EMAIL_TAKEN,
                    UNRECOGNIZED_EMAIL,
                    UNCONFIRMED_EMAIL,
                    USERNAME_TAKEN,
                    INVALID_USERNAME,
                    INCORRECT_PASSWORD,
                    PASSWORD_RESET_REQUIRED,
                    RATE_LIMITED,
                    QUERY_TIMEOUT,
                    SERVER_UPLOAD_FAILED,
                    INVALID_FILE_HANDLE,
                    OTHER,
                }
            }
        }
    }

    /**
     * value is the wire string sent as reason in report_image. UNLAWFUL's wire value is
     * "unlawful_content", which differs from its name.
     */
    enum class ImageReportReason(val value: String) {
        PRIVACY("privacy"), ABUSE("abuse"), LOW_QUALITY("low_quality"), INACCURATE_LOCATION("inaccurate_location"), UNLAWFUL("unlawful_content"), OTHER("other")
    }

    /**
     * Lists the user's existing account-information requests. It shares the request body type with
     * requestAccountInfo, and only the doc id and response type differ.
     */
    override suspend fun loadAccountInfoRequests(
        userId: String,
        token: Token
    ): SafeResult<GetAccountInfoResponse> {
        return graphQpi.queryUserAccountInfoRequests(
            token.getAsAuthorizationString(),
            RequestAccountInformationRequest(
                docId = "9068654383263839",
                variables = AccountInfoRequestVariables(
                    userId =  userId
                )
            )
        )
    }

    /**
     * Creates a new account-information request for the user, using the same variables as the
     * listing call above.
     */
    override suspend fun requestAccountInfo(
        userId: String,
        token: Token
    ): SafeResult<RequestAccountInfoResponse> {
        return graphQpi.requestUserAccountInfo(
            token.getAsAuthorizationString(),
            RequestAccountInformationRequest(
                docId = "9560343174078920",
                variables = AccountInfoRequestVariables(
                    userId =  userId
                )
            )
        )
    }
}
