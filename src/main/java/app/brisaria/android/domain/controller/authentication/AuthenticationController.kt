package app.brisaria.android.domain.controller.authentication

import android.content.Context
import app.brisaria.android.common.network.common.Resource
import app.brisaria.android.data.BrisariaServerFacade
import app.brisaria.android.domain.controller.ParentController
import app.brisaria.android.domain.model.authentication.AccessTokenProvider
import app.brisaria.android.domain.model.authentication.Token
import app.brisaria.android.domain.model.user.User
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Combines user session state with token provision through AccessTokenProvider.
 */
interface AuthenticationController : AccessTokenProvider, ParentController {
    // StateFlow wrapping the current user resource
    // or null if no user
    val currentUserFlow: StateFlow<Resource<User?>>

    // Hot SharedFlow, emits error regarding authentication
    val authenticationErrorFlow: SharedFlow<AuthenticationController.Error>
    /**
     * Executed at the beginning of application lifetime,
     * checks if an already authenticated account exist
     * and if has permissions to execute
     *
     * @return true if the account is available on disc and can execute else false
     */
    fun accountIsValid(context: Context): Boolean

    /**
     * @param userEmail
     * @param userPass
     * @return [LoginResult.Success] on success, else a [LoginResult.Failure] holding the error
     */
    suspend fun logIn(userEmail: String, userPass: String, context: Context): LoginResult

    suspend fun logOut(context: Context)

    /**
     * Fetches user info and perform those actions:
     * [currentUserFlow] obtains a successful resource of user
     * or call [logOut] if there are errors
     */
    fun updateCurrentUser(context: Context)

    /**
     * Success is a single instance, so `is` checks or identity are enough without generated equals
     * or toString.
     */
    sealed class LoginResult {
        @DataClassGenerate(
            equalsHashCode = Mode.OMIT,
            toString = Mode.OMIT
        )
        data object Success : LoginResult()
        // Failure carries only an Error.Login, never the other Error kinds.
        class Failure(val error: Error.Login) : LoginResult()
    }

    /**
     * Reports only success or failure; callers get no reason for a failed registration.
     */
    suspend fun register(
        userName: String,
        userEmail: String,
        userPass: String
    ): Boolean
    /**
     * Used to request a password change procedure
     * when a user forget his password
     * @param userEmail email of the user to request the nonce for
     */
    fun requestPasswordReset(userEmail: String, onResult: (ForgetPasswordResponse) -> Unit)

    /**
     * Used to verify the existance of a request in backend servers
     * and to submit the new password.
     * @param userEmail the user email
     * @param nonce the nonce sent to the email address
     * @param newPassword the new password
     * @return ForgetPasswordResponse
     */
    suspend fun confirmPasswordReset(
        userEmail: String,
        nonce: String,
        newPassword: String
    ): ForgetPasswordResponse

    /**
     * Like requestPasswordReset, this reports through a callback instead of suspending, with one
     * of three fixed outcomes.
     */
    fun deleteAccount(
        password: String,
        reason: String,
        deleteImages: Boolean,
        onResult: (DeleteAccountResponse) -> Unit
    )

    /**
     * The private constructor limits Error to the three nested kinds; exception may be null when
     * there is no cause.
     */
    sealed class Error private constructor(val exception: Exception?) {
        class Login(exception: Exception?) : Error(exception)
        class Registration(exception: Exception?) : Error(exception)
        class Logout(exception: Exception?) : Error(exception)
    }

    companion object {
        // the token used to authenticate brisaria
        // APP to BrisariaServers
        val APP_TOKEN = Token.ApplicationToken(BrisariaServerFacade.CLIENT_TOKEN)
    }

    sealed class ForgetPasswordResponse {
        @DataClassGenerate(
            equalsHashCode = Mode.OMIT,
            toString = Mode.OMIT
        )
        data object Success : ForgetPasswordResponse()

        @DataClassGenerate(
            equalsHashCode = Mode.OMIT,
            toString = Mode.OMIT
        )
        data object UnknownEmail : ForgetPasswordResponse()

        @DataClassGenerate(
            equalsHashCode = Mode.OMIT,
            toString = Mode.OMIT
        )
        data object UnknownError : ForgetPasswordResponse()

        /**
         * Equality is kept here so two responses compare by the equals of their wrapped exception.
         */
        @DataClassGenerate(
            equalsHashCode = Mode.KEEP,
            toString = Mode.OMIT
        )
        data class HandledServerError(val exception: BrisariaServerFacade.Companion.HandledServerError) :
            ForgetPasswordResponse()
    }

    enum class DeleteAccountResponse {
        SUCCESS,
        WRONG_PASSWORD,
        UNKNOWN_ERROR
    }
}
