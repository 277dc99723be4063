/*
 * Holds the app's one authentication state and runs login, registration, logout, account deletion
 * and password reset against the server facade. The signed-in user is published on a state flow
 * that starts as Loading and becomes Ready with a user, or Ready(null) when signed out;
 * accessToken reads that flow to choose a user or application token. Login and registration
 * failures are mapped to analytics error kinds, emitted on a shared error flow and also returned
 * to the caller. On successful login the account is stored through Android's AccountManager before
 * the user flow is updated. Every password goes through the password encryption controller first,
 * so initController must run before login, register, deleteAccount, confirmPasswordReset, logout
 * or moveForeground. Both logout and a successful account deletion end in finishLogOut, which
 * clears local data and then emits Ready(null).
 */
package app.brisaria.android.domain.controller.authentication

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.security.keystore.UserNotAuthenticatedException
import androidx.annotation.WorkerThread
import androidx.preference.PreferenceManager
import app.brisaria.android.common.analytics.Analytics
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.common.network.common.Resource
import app.brisaria.android.data.BrisariaServerFacade
import app.brisaria.android.data.captures.CapturesHelper
import app.brisaria.android.data.metaconfig.MetaConfigFactory
import app.brisaria.android.data.password.PasswordEncryptionKeyFetcher
import app.brisaria.android.data.password.PasswordEncryptionKeyStore
import app.brisaria.android.data.profile.ProfileFetcher
import app.brisaria.android.domain.controller.ParentController
import app.brisaria.android.domain.model.authentication.Token
import app.brisaria.android.domain.model.user.User
import app.brisaria.android.domain.model.user.UserImpl
import app.brisaria.android.old.account.BrisariaAccountManager
import app.brisaria.android.presentation.BrisariaApplication
import com.brisaria.sdk.BrisariaSdk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import libraries.passwordencryption.PasswordEncryptionController
import libraries.passwordencryption.model.PasswordEncryptionFetchFlow
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * A Kotlin object, so the flows and the encryption controller are process-wide and shared by every
 * caller.
 */
object AuthenticationControllerImpl : AuthenticationController {

    /**
     * Set only by initController; reading it before that call throws
     * UninitializedPropertyAccessException, which would surface from any key fetch or password
     * encryption.
     */
    private lateinit var passwordEncryptionController: PasswordEncryptionController

    internal val brisariaServerFacade = BrisariaServerFacade()

    /**
     * Loading until the first updateCurrentUser or finishLogOut emits Ready; Ready(null) means
     * signed out. As a StateFlow it keeps only the latest value and skips an emission equal to the
     * current one.
     */
    internal val _currentUserFlow = MutableStateFlow<Resource<User?>>(Resource.Loading())
    override val currentUserFlow: StateFlow<Resource<User?>> = _currentUserFlow

    /**
     * Created with no replay and no extra buffer, so an error emitted while nobody collects is
     * dropped, and with collectors present emit suspends until each one has taken it.
     */
    private val _authenticationErrorFlow = MutableSharedFlow<AuthenticationController.Error>()
    override val authenticationErrorFlow: SharedFlow<AuthenticationController.Error> =
        _authenticationErrorFlow.asSharedFlow()

    private const val TAG = "AuthenticationController"

    /**
     * Calling this again replaces the controller and asks for another key fetch; whether a fetch
     * actually happens is decided inside triggerKeyFetchIfEligible.
     */
    fun initController(application: Application) {
        passwordEncryptionController = PasswordEncryptionController.init(
            PasswordEncryptionKeyStore(application),
            PasswordEncryptionKeyFetcher(),
        ).also { controller ->
            controller.triggerKeyFetchIfEligible(
                PasswordEncryptionFetchFlow.CONTROLLER_INITIALIZATION,
            )
        }
    }

    /**
     * Same eligibility-gated key fetch as at init, tagged as an app foreground event.
     */
    fun moveForeground() {
        passwordEncryptionController.triggerKeyFetchIfEligible(PasswordEncryptionFetchFlow.APP_FOREGROUND)
    }

    /**
     * Example: Ready with a user whose token is "abc" gives UserToken("abc"); Ready(null), or a
     * user with no token, gives ApplicationToken with the facade's client token; Loading gives
     * APP_TOKEN. The when has no else branch, so Resource has exactly these two cases.
     */
    override val accessToken: Token get() = when (val userAuthResource = currentUserFlow.value) {
        is Resource.Ready -> userAuthResource.data?.token?.let { userToken ->
            Token.UserToken(userToken)
        } ?: Token.ApplicationToken(BrisariaServerFacade.CLIENT_TOKEN)

        is Resource.Loading -> AuthenticationController.APP_TOKEN
    }

    /**
     * Rebuilds the user from what the account manager helper holds: with no stored JWT parameter
     * the user is treated as signed out and Ready(null) is published; otherwise username, UUID and
     * email are read and combined with that token.
     */
    override fun updateCurrentUser(context: Context) {
        BrisariaLogger.d("updateCurrentUser with context")
        val token = BrisariaAccountManager.getParameter(
            context,
            "PARAM_JWT_TOKEN",
        )
        if (token == null) {
            // Calls the private overload further down, which also notifies the meta config only
            // when the user is non-null.
            updateCurrentUser(null, context)
        } else {
            val username = BrisariaAccountManager.getUsername(context)
            val userUUID = BrisariaAccountManager.getUserUUID(context)
            val userEmail = BrisariaAccountManager.getEmail(context)
            updateCurrentUser(UserImpl.constructUser(username, userUUID, token, userEmail), context)
        }
    }

    /**
     * Runs the logout key fetch, stops uploads, tells the meta config, removes accounts, clears
     * captures, profile data and preferences, and only then publishes Ready(null), so observers
     * see the signed-out state after local data is gone. The emit is awaited here rather than
     * launched, so the flow is already updated when this returns.
     */
    internal suspend fun finishLogOut(context: Context) {
        passwordEncryptionController.triggerKeyFetchIfEligible(PasswordEncryptionFetchFlow.LOGOUT)
        // Before we remove the account we stop all uploads
        BrisariaSdk.uploadManager.stopAllUploads()
        MetaConfigFactory.getConfig().onUserLogout()
        BrisariaAccountManager.removeAccounts(context)
        CapturesHelper.cleanCapturesData(context)
        ProfileFetcher.cleanData(context)
        BrisariaLogger.i(TAG, "Logout")
        PreferenceManager.getDefaultSharedPreferences(context).removeLoginRelatedPreferences()
        _currentUserFlow.emit(Resource.Ready(null))
    }

    /**
     * All removals go into one editor; apply updates the in-memory preferences at once and writes
     * to disk in the background, so the call does not block.
     */
    private fun SharedPreferences.removeLoginRelatedPreferences() =
        edit()
            .remove("pref_development_multiple_images")
            .remove("pref_short_app_rater_delay")
            .remove("pref_key_active_organization_name")
            .remove("pref_key_active_organization_id")
            .remove("pref_key_active_organization_type")
            .remove("pref_current_organizations")
            .remove("key_upload_vrs_to_mly")
            .remove("key_enable_mly_features_in_development")
            .remove("key_simulate_severe_overheat_for_testing")
            .remove("pref_development_multiple_images")
            .apply()

    /**
     * The server logout is sent only for a ready user with a token. A failed server logout is
     * only logged, and the local logout still runs.
     */
    @WorkerThread
    override suspend fun logOut(context: Context) {
        ((currentUserFlow.value as? Resource.Ready)?.data as? User)?.token?.let { token ->
            try {
                brisariaServerFacade.logout(token)
            } catch (e: Exception) {
                BrisariaLogger.i(TAG, "Logout request failed", e)
            }
        }
        finishLogOut(context)
    }

    /**
     * Returns only the encryptedPassword field of the controller's result; logIn, register,
     * deleteAccount and confirmPasswordReset all send this value instead of the password they were
     * given.
     */
    internal fun encryptPassword(password: String) =
        passwordEncryptionController.encrypt(password).encryptedPassword

    override suspend fun logIn(
        userEmail: String,
        userPass: String,
        context: Context,
    ): AuthenticationController.LoginResult {
        BrisariaLogger.d(TAG, "Login user $userEmail")
        // encryptPassword runs inside this try, so an encryption failure is caught like a request
        // failure, usually landing in the final Exception branch as CLIENT_EXCEPTION. The first
        // matching catch wins, so SocketTimeoutException and UnknownHostException, both
        // IOException subclasses, must stay above the IOException branch to keep their own
        // analytics kinds.
        val loginResponse = try {
            brisariaServerFacade.userSignInWithEmailPwd(
                userEmail,
                encryptPassword(userPass),
            )
        } catch (error: BrisariaServerFacade.Companion.HandledServerError) {
            // Known error types map one to one; for any other type, a null errorCode means
            // EMPTY_RESPONSE and a non-null one means UNKNOWN. Example: an unlisted type with
            // errorCode 42 is logged as UNKNOWN along with code 42.
            val analyticsError = when (error.errorType) {
                BrisariaServerFacade.Companion.HandledServerError.Companion.ErrorType.UNRECOGNIZED_EMAIL ->
                    Analytics.Companion.LoginError.UNRECOGNIZED_EMAIL

                BrisariaServerFacade.Companion.HandledServerError.Companion.ErrorType.UNCONFIRMED_EMAIL ->
                    Analytics.Companion.LoginError.UNCONFIRMED_EMAIL

                BrisariaServerFacade.Companion.HandledServerError.Companion.ErrorType.INCORRECT_PASSWORD ->
                    Analytics.Companion.LoginError.WRONG_CREDENTIALS

                BrisariaServerFacade.Companion.HandledServerError.Companion.ErrorType.PASSWORD_RESET_REQUIRED ->
                    Analytics.Companion.LoginError.PASSWORD_RESET_REQUIRED

                BrisariaServerFacade.Companion.HandledServerError.Companion.ErrorType.RATE_LIMITED ->
                    Analytics.Companion.LoginError.RATE_LIMITED

                BrisariaServerFacade.Companion.HandledServerError.Companion.ErrorType.QUERY_TIMEOUT ->
                    Analytics.Companion.LoginError.QUERY_TIMEOUT

                else -> if (error.errorCode == null) {
                    Analytics.Companion.LoginError.EMPTY_RESPONSE
                } else {
                    Analytics.Companion.LoginError.UNKNOWN
                }

            }
            AnalyticsManager.analytics.logLoginError(analyticsError, error.errorCode)
            // The error is emitted before returning, so this can suspend until current collectors
            // take it; the same error object is then wrapped in Failure for the caller.
            return AuthenticationController.Error.Login(error).also {
                _authenticationErrorFlow.emit(it)
            }.let { authError ->
                AuthenticationController.LoginResult.Failure(authError)
            }
        } catch (e: BrisariaServerFacade.Companion.BadRequestException) {
            AnalyticsManager.analytics.logLoginError(Analytics.Companion.LoginError.INVALID_REQUEST)
            return AuthenticationController.Error.Login(e).also {
                _authenticationErrorFlow.emit(it)
            }.let { error ->
                AuthenticationController.LoginResult.Failure(error)
            }
        } catch (e: SocketTimeoutException) {
            AnalyticsManager.analytics.logLoginError(Analytics.Companion.LoginError.TIMEOUT)
            return AuthenticationController.Error.Login(e).also {
                _authenticationErrorFlow.emit(it)
            }.let { error ->
                AuthenticationController.LoginResult.Failure(error)
            }
        } catch (e: UnknownHostException) {
            AnalyticsManager.analytics.logLoginError(Analytics.Companion.LoginError.NETWORK_ERROR)
            return AuthenticationController.Error.Login(e).also {
                _authenticationErrorFlow.emit(it)
            }.let { error ->
                AuthenticationController.LoginResult.Failure(error)
            }
        } catch (e: IOException) {
            AnalyticsManager.analytics.logLoginError(Analytics.Companion.LoginError.NETWORK_ERROR)
            return AuthenticationController.Error.Login(e).also {
                _authenticationErrorFlow.emit(it)
            }.let { error ->
                AuthenticationController.LoginResult.Failure(error)
            }
        } catch (e: Exception) {
            AnalyticsManager.analytics.logLoginError(Analytics.Companion.LoginError.CLIENT_EXCEPTION)
            return AuthenticationController.Error.Login(e).also {
                _authenticationErrorFlow.emit(it)
            }.let { error ->
                AuthenticationController.LoginResult.Failure(error)
            }
        }
        // The response is read by position: 0 is the token, 1 the upload token, 2 the username and
        // 5 the UUID. These reads are outside the try, so an exception here propagates to the
        // caller instead of becoming a Failure.
        val newUsername = loginResponse[2]
        val newToken = loginResponse[0]
        val newUserUUID = loginResponse[5]
        val newUploadToken = loginResponse[1]
        val account = Account(userEmail, "com.brisaria.app")
        // Marks the new account syncable for the picture upload authority and turns on automatic
        // sync for it.
        ContentResolver.setIsSyncable(
            account,
            "com.brisaria.app.provider.pictureupload",
            1,
        )
        ContentResolver.setSyncAutomatically(
            account,
            "com.brisaria.app.provider.pictureupload",
            true,
        )
        val userData = Bundle()
        userData.putString("PARAM_UPLOAD_TOKEN", newUploadToken)
        userData.putString("PARAM_USERNAME", newUsername)
        userData.putString("PARAM_USER_UUID", newUserUUID)
        val am = AccountManager.get(BrisariaApplication.appContext)
        // addAccountExplicitly returns false when the account cannot be added, for example when
        // one with the same name and type already exists; the old one is then removed and a new
        // Account with the same name and type is added, so this login's userData replaces the
        // stored values.
        if (!am.addAccountExplicitly(account, "", userData)) {
            am.removeAccountExplicitly(account)
            am.addAccountExplicitly(
                Account(userEmail, "com.brisaria.app"),
                "",
                userData,
            )
        }
        // The token is stored both as an auth token and as the PARAM_JWT_TOKEN user data, the key
        // name that updateCurrentUser(Context) asks for.
        am.setAuthToken(account, "Full access", newToken)
        am.setUserData(account, "PARAM_JWT_TOKEN", newToken)
        am.setUserData(account, "PARAM_EMAIL", userEmail)
        // The private overload launches the emission, so currentUserFlow may still hold the
        // previous value when Success is returned.
        updateCurrentUser(
            UserImpl.constructUser(newUsername, newUserUUID, newToken, userEmail),
            context,
        )
        AnalyticsManager.analytics.logSuccessfulLogin()
        return AuthenticationController.LoginResult.Success
    }

    /**
     * Uses the same catch order as logIn, with SignupError kinds and Registration errors. It
     * returns true only when the request completes without throwing, and it changes no local
     * account or user state.
     */
    override suspend fun register(userName: String, userEmail: String, userPass: String): Boolean {
        try {
            brisariaServerFacade.userSignUpEmail(userName, userEmail, encryptPassword(userPass))
        } catch (error: BrisariaServerFacade.Companion.HandledServerError) {
            // Unlisted types follow the login rule: null errorCode gives EMPTY_RESPONSE, otherwise
            // UNKNOWN.
            val analyticsError = when (error.errorType) {
                BrisariaServerFacade.Companion.HandledServerError.Companion.ErrorType.RATE_LIMITED ->
                    Analytics.Companion.SignupError.RATE_LIMITED

                BrisariaServerFacade.Companion.HandledServerError.Companion.ErrorType.QUERY_TIMEOUT ->
                    Analytics.Companion.SignupError.QUERY_TIMEOUT

                BrisariaServerFacade.Companion.HandledServerError.Companion.ErrorType.INVALID_EMAIL ->
                    Analytics.Companion.SignupError.INVALID_EMAIL

                BrisariaServerFacade.Companion.HandledServerError.Companion.ErrorType.EMAIL_TAKEN ->
                    Analytics.Companion.SignupError.EMAIL_TAKEN

                BrisariaServerFacade.Companion.HandledServerError.Companion.ErrorType.USERNAME_TAKEN ->
                    Analytics.Companion.SignupError.USERNAME_TAKEN

                BrisariaServerFacade.Companion.HandledServerError.Companion.ErrorType.INVALID_USERNAME ->
                    Analytics.Companion.SignupError.INVALID_USERNAME

                else -> if (error.errorCode == null) {
                    Analytics.Companion.SignupError.EMPTY_RESPONSE
                } else {
                    Analytics.Companion.SignupError.UNKNOWN
                }

            }
            AnalyticsManager.analytics.logSignUpError(analyticsError, error.errorCode)
            // The let discards the error and returns false, so the caller learns only that
            // registration failed; details reach observers only through authenticationErrorFlow.
            return AuthenticationController.Error.Registration(error).also {
                _authenticationErrorFlow.emit(it)
            }.let {
                false
            }
        } catch (e: BrisariaServerFacade.Companion.BadRequestException) {
            AnalyticsManager.analytics.logSignUpError(Analytics.Companion.SignupError.INVALID_REQUEST)
            return AuthenticationController.Error.Registration(e).also {
                _authenticationErrorFlow.emit(it)
            }.let {
                false
            }
        } catch (e: SocketTimeoutException) {
            AnalyticsManager.analytics.logSignUpError(Analytics.Companion.SignupError.TIMEOUT)
            return AuthenticationController.Error.Registration(e).also {
                _authenticationErrorFlow.emit(it)
            }.let {
                false
            }
        } catch (e: UnknownHostException) {
            AnalyticsManager.analytics.logSignUpError(Analytics.Companion.SignupError.NETWORK_ERROR)
            return AuthenticationController.Error.Registration(e).also {
                _authenticationErrorFlow.emit(it)
            }.let {
                false
            }
        } catch (e: IOException) {
            AnalyticsManager.analytics.logSignUpError(Analytics.Companion.SignupError.NETWORK_ERROR)
            return AuthenticationController.Error.Registration(e).also {
                _authenticationErrorFlow.emit(it)
            }.let {
                false
            }
        } catch (e: Exception) {
            AnalyticsManager.analytics.logSignUpError(Analytics.Companion.SignupError.CLIENT_EXCEPTION)
            return AuthenticationController.Error.Registration(e).also {
                _authenticationErrorFlow.emit(it)
            }.let {
                false
            }
        }
        AnalyticsManager.analytics.logSuccessfulSignUp()
        return true
    }

    override fun accountIsValid(context: Context): Boolean =
        BrisariaAccountManager.verifySingleAccount(context)

    /**
     * Reports through a callback instead of returning a result. Without a Ready user that has an
     * email, UNKNOWN_ERROR is delivered at once on the calling thread; otherwise the request runs
     * on Dispatchers.IO and onResult is called from that worker thread, so UI callers must switch
     * threads themselves.
     */
    override fun deleteAccount(
        password: String,
        reason: String,
        deleteImages: Boolean,
        onResult: (AuthenticationController.DeleteAccountResponse) -> Unit,
    ) {
        val userEmail = (currentUserFlow.value as? Resource.Ready)?.data?.email
        if (userEmail == null) {
            BrisariaLogger.v(TAG, "Can't delete user, no email")
            onResult(AuthenticationController.DeleteAccountResponse.UNKNOWN_ERROR)
            return
        }

        ParentController.applicationScope.launch(Dispatchers.IO) {
            val response =
                try {
                    brisariaServerFacade.deleteAccount(
                        userEmail,
                        encryptPassword(password),
                        reason,
                        deleteImages,
                    )
                } catch (e: BrisariaServerFacade.Companion.HandledServerError) {
                    // Server-handled errors and UserNotAuthenticatedException are both reported as
                    // WRONG_PASSWORD; any other exception, including a failure from
                    // encryptPassword, becomes UNKNOWN_ERROR.
                    onResult(AuthenticationController.DeleteAccountResponse.WRONG_PASSWORD)
                    BrisariaLogger.i(TAG, "Logout request failed due to authentication", e)
                    return@launch
                } catch (e: UserNotAuthenticatedException) {
                    onResult(AuthenticationController.DeleteAccountResponse.WRONG_PASSWORD)
                    BrisariaLogger.i(TAG, "Logout request failed due to authentication", e)
                    return@launch
                } catch (e: Exception) {
                    onResult(AuthenticationController.DeleteAccountResponse.UNKNOWN_ERROR)
                    BrisariaLogger.i(TAG, "Logout request failed", e)
                    return@launch
                }
            // Checked before isSuccessful so that a 401 reads as WRONG_PASSWORD; for example a 500
            // gives UNKNOWN_ERROR and a 2xx gives SUCCESS.
            if (response.code == 401) {
                BrisariaLogger.v(TAG, "Can't delete - Unauthorised")
                onResult(AuthenticationController.DeleteAccountResponse.WRONG_PASSWORD)
                return@launch
            }

            if (!response.isSuccessful) {
                BrisariaLogger.v(TAG, "General unsuccessful response")
                onResult(AuthenticationController.DeleteAccountResponse.UNKNOWN_ERROR)
                return@launch
            }

            BrisariaLogger.v(TAG, "Deleted successfully")
            // SUCCESS is delivered before finishLogOut runs, so the caller hears of success while
            // local data is still being cleared.
            onResult(AuthenticationController.DeleteAccountResponse.SUCCESS)
            // Uses the application context because this method takes no context; this ends in
            // Ready(null) on currentUserFlow.
            finishLogOut(context = BrisariaApplication.appContext)
        }
    }

    /**
     * Runs on Dispatchers.IO inside the application scope and reports through onResult from that
     * thread; it neither encrypts anything nor changes the signed-in state.
     */
    override fun requestPasswordReset(
        userEmail: String,
        onResult: (AuthenticationController.ForgetPasswordResponse) -> Unit,
    ) {
        ParentController.applicationScope.launch(Dispatchers.IO) {
            val response =
                try {
                    brisariaServerFacade.resetPassword(userEmail)
                } catch (e: BrisariaServerFacade.Companion.HandledServerError) {
                    // The handled error is passed inside the response so the caller can inspect
                    // its details.
                    onResult(AuthenticationController.ForgetPasswordResponse.HandledServerError(e))
                    BrisariaLogger.i(TAG, "Password reset failed", e)
                    return@launch
                } catch (e: Exception) {
                    onResult(AuthenticationController.ForgetPasswordResponse.UnknownError)
                    BrisariaLogger.i(TAG, "Password reset failed", e)
                    return@launch
                }
            // Only status 400 maps to UnknownEmail, any other unsuccessful status is reported as
            // UnknownError, and a successful status is reported as Success.
            if (response.code == 400) {
                onResult(AuthenticationController.ForgetPasswordResponse.UnknownEmail)
                BrisariaLogger.i(TAG, "Password reset bad request")
                return@launch
            }

            if (!response.isSuccessful) {
                onResult(AuthenticationController.ForgetPasswordResponse.UnknownError)
                BrisariaLogger.i(TAG, "Password reset unsuccessful response")
                return@launch
            }

            BrisariaLogger.v(TAG, "Password reset successfully")
            onResult(AuthenticationController.ForgetPasswordResponse.Success)
        }
    }

    /**
     * Suspends and returns the result directly instead of using a callback, and does not switch
     * dispatcher, so it runs in the caller's coroutine context.
     */
    override suspend fun confirmPasswordReset(
        userEmail: String,
        nonce: String,
        newPassword: String,
    ): AuthenticationController.ForgetPasswordResponse {

        val response =
            try {
                brisariaServerFacade.updatePassword(userEmail, nonce, encryptPassword(newPassword))
            } catch (e: BrisariaServerFacade.Companion.HandledServerError) {
                BrisariaLogger.i(TAG, "Password reset failed", e)
                return AuthenticationController.ForgetPasswordResponse.HandledServerError(
                    e
                )
            } catch (e: Exception) {
                BrisariaLogger.i(TAG, "Password reset failed", e)
                return AuthenticationController.ForgetPasswordResponse.UnknownError
            }
        // Only exactly 200 counts as success here, unlike requestPasswordReset, which accepts any
        // successful status; a 204, for example, returns UnknownError.
        if (response.code != 200) {
            BrisariaLogger.i(TAG, "Password reset bad request")
            return AuthenticationController.ForgetPasswordResponse.UnknownError
        }

        BrisariaLogger.v(TAG, "Password reset successfully")
        return AuthenticationController.ForgetPasswordResponse.Success
    }

    /**
     * For a non-null user the meta config is told about the login with its token before the new
     * state is published; null skips that and publishes Ready(null).
     */
    private fun updateCurrentUser(user: User?, context: Context) {
        user?.let {
            BrisariaLogger.v(TAG, "Login set current user")
            MetaConfigFactory.getConfig().onUserLogin(it.token)
        }
        BrisariaLogger.i(TAG, "Login (update current user)")
        // The emission is launched in the application scope, so this returns without waiting for
        // currentUserFlow to change.
        BrisariaApplication.applicationScope.launch { _currentUserFlow.emit(Resource.Ready(user)) }
    }
}
