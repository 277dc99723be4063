package app.brisaria.android.presentation.authentication.login

import android.app.Activity
import android.app.Application
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPasswordOption
import androidx.credentials.PasswordCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.brisaria.android.common.analytics.Analytics
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.java.asMutable
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.common.network.common.Resource
import app.brisaria.android.data.BrisariaServerFacade
import app.brisaria.android.domain.controller.authentication.AuthenticationController
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.domain.controller.profile.ProfileController
import app.brisaria.android.domain.controller.profile.ProfileControllerImpl
import app.brisaria.android.old.activity.Utils
import app.brisaria.android.presentation.BrisariaApplication
import app.brisaria.android.presentation.common.compose.IntentStatus
import app.brisaria.android.presentation.common.deeplinks.ConfirmEmailData
import app.brisaria.android.presentation.validateEmail
import com.brisaria.app.R
import kotlin.LazyThreadSafetyMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update

/**
 * Class holding the data for the Login screen. It initiates the authentication flow and gets all
 * the error messages from the AuthenticationController.
 */
class LoginViewModel(
    application: Application,
    val navigateToHomepage: () -> Unit,
) : AndroidViewModel(application) {
    companion object {
        private const val TAG = "LoginViewModel"
    }

    /**
     * Last confirmation sent, kept so confirmEmail can skip repeats.
     */
    private var confirmEmailData: ConfirmEmailData? = null

    /**
     * Synchronized because the manager is first reached from IO coroutines, including ones in the
     * application scope.
     */
    private val credentialManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        CredentialManager.create(application)
    }

    private val authenticationController: AuthenticationController = AuthenticationControllerImpl
    private val profileController: ProfileController = ProfileControllerImpl

    /**
     * Exposed read-only; every write in this class goes through asMutable() and replaces the whole
     * LoginState with a copy.
     */
    val uiState: StateFlow<LoginState> = MutableStateFlow(value = LoginState())

    init {
        viewModelScope.launch {
            // Only AuthenticationController.Error.Login changes the state; see
            // authenticationError.
            authenticationController.authenticationErrorFlow.collectLatest(::authenticationError)
        }
        viewModelScope.launch {
            authenticationController.currentUserFlow.collectLatest { user ->
                when (user) {
                    is Resource.Loading -> {
                        // do nothing
                    }
                    is Resource.Ready -> {
                        // Navigation follows this flow rather than logIn's result. A Ready value
                        // with null data leaves the screen in place.
                        if (user.data != null) {
                            navigateToHomepage()
                        }
                    }
                }
            }
        }
    }

    fun verifyUpdatedEmail(nonce: String?) {
        profileController.emailUpdateIntentNonce = nonce
    }

    fun asyncCheckForCredentials(activity: Activity) {
        viewModelScope.launch(Dispatchers.IO) {
            var credential: PasswordCredential? = null
            try {
                val getCredRequest = GetCredentialRequest(
                    listOf(GetPasswordOption())
                )
                val credResult = credentialManager.getCredential(
                    context = activity,
                    request = getCredRequest,
                )
                (credResult.credential as? PasswordCredential)?.let { retrievedCredentials ->
                    credential = retrievedCredentials
                }
            } catch (e: GetCredentialCancellationException) {
                BrisariaLogger.i(TAG, "Credentials request has been cancelled", e)
            } catch (e: NoCredentialException) {
                BrisariaLogger.i(TAG, "No matching credentials", e)
            } catch (e: GetCredentialException) {
                BrisariaLogger.w(TAG, "Error getting credential", e)
            }
            // Null after any of the caught failures, so nothing is filled in and no login starts.
            // Both fields are set with the flag true so the successful login does not offer to
            // save them again.
            credential?.let { retrievedCredentials ->
                updateEmail(retrievedCredentials.id, true)
                updatePassword(retrievedCredentials.password, true)
                // Runs on the IO dispatcher; the state updates it makes go through StateFlow,
                // which accepts writes from any thread.
                onLoginClick(activity)
            }
        }
    }

    /**
     * Executed when Login button is pressed. Validates email and password inputs and
     * start a authenticate network request.
     *
     * Will update the ui state:
     * - [LoginState.isNoInternetErrorDialog] will be set to true if there is no network available.
     * - [LoginState.isLoading] will be set to true while the network request is underway.
     */
    fun onLoginClick(activity: Activity?) {
        // The connectivity check comes first, so offline the dialog is shown and no field errors
        // are set.
        if (Utils.isOnline(getApplication())) {
            // The && short-circuits, so a password error is only shown once the email is valid.
            if (validateEmail() && validatePassword()) {
                // isLoading is cleared only by authenticationError on a login error; on success it
                // stays true while currentUserFlow drives navigation.
                uiState.asMutable().value = uiState.value.copy(isLoading = true)

                // Only the email is trimmed. The password is sent exactly as typed, and both
                // values are read before the launch, so edits during the request do not change it.
                val email = uiState.value.email.toString().trim()
                val password = uiState.value.password.toString()
                // Captured before the launch; a later manual edit of either field resets this flag
                // to false through updateEmail or updatePassword.
                val credentialFromCredentialsManager = uiState.value.credentialFromCredentialManager

                viewModelScope.launch(Dispatchers.IO) {
                    val logInResult = authenticationController.logIn(
                        email,
                        password,
                        getApplication(),
                    )
                    when (logInResult) {
                        AuthenticationController.LoginResult.Success -> {
                            // Saving is skipped when the fields were filled from
                            // CredentialManager, since those credentials are already stored, and
                            // when there is no activity to host the system prompt.
                            if (!credentialFromCredentialsManager && activity != null) {
                                // Offer user to store credentials in CredentialManager only if
                                // the not the same credentials were used for logging in
                                BrisariaApplication.applicationScope.launch(Dispatchers.IO) {
                                    saveCredential(
                                        activity,
                                        email,
                                        password,
                                    )
                                }
                            }
                        }
                        else -> { /* no-op */ }
                    }
                }
            }
        } else {
            uiState.asMutable().value = uiState.value.copy(isNoInternetErrorDialog = true)
        }
    }

    /**
     * Executed when the positive button on the error dialog is clicked in the Login screen. It
     * will dismiss the error dialog.
     *
     * Will update the ui state:
     * - [LoginState.isErrorDialog] will be set to false.
     * - [LoginState.errorDialogTitle] will be set to null.
     * - [LoginState.errorDialogMessage] will be set to null.
     */
    fun onPositiveButtonErrorDialogClick() {
        uiState.asMutable().value = uiState.value.copy(
            isErrorDialog = false,
            errorDialogTitle = null,
            errorDialogMessage = null,
        )
    }

    /**
     * Executed when the positive button on the no internet error dialog is clicked in the Login
     * screen. It will dismiss the dialog.
     *
     * Will update the ui state:
     * - [LoginState.isNoInternetErrorDialog] will be set to false.
     */
    fun onPositiveButtonNoInternetErrorDialogClick() {
        uiState.asMutable().value = uiState.value.copy(isNoInternetErrorDialog = false)
    }

    /**
     * It will update and save the text entered in the email text field.
     *
     * Will update the ui state:
     * - [LoginState.email] will be set to the provided [email]
     * - [LoginState.isLoginEnabled] will be updated depending if there are values in email and
     * password text fields.
     */
    fun updateEmail(email: String, fromCredentialManager: Boolean = false) {
        // Login is enabled only when both fields are non-empty. For example, email "a" with
        // password null gives false.
        uiState.asMutable().value = uiState.value.copy(
            email = email,
            isLoginEnabled = if (email.isNotEmpty()) {
                (uiState.value.password?.isNotEmpty()) ?: false
            } else {
                false
            },
            credentialFromCredentialManager = fromCredentialManager,
        )
        // Live revalidation happens only after an error has been shown, so typing does not raise
        // errors before the first check.
        if (uiState.value.isEmailError) {
            validateEmail()
        }
    }

    /**
     * It will update and save the text entered in the password text field.
     *
     * Will update the ui state:
     * - [LoginState.password] will be set to the provided [password]
     * - [LoginState.isLoginEnabled] will be updated depending if there are values in email and
     * password text fields.
     */
    fun updatePassword(password: String, fromCredentialManager: Boolean = false) {
        uiState.asMutable().value = uiState.value.copy(
            password = password,
            isLoginEnabled = if (password.isNotEmpty()) {
                (uiState.value.email?.isNotEmpty()) ?: false
            } else {
                false
            },
            credentialFromCredentialManager = fromCredentialManager,
        )
        if (uiState.value.isPasswordError) {
            validatePassword()
        }
    }

    /**
     * Validates email text field with the provided rules. If not valid, the corresponding error
     * string is set.
     *
     * Will update the ui state:
     * - [LoginState.isEmailError] will be set to true if there is an validation error.
     * - [LoginState.emailErrorText] will be set to the corresponding string id depending on the
     * error found.
     *
     * @return true / false depending if the email is valid or not
     */
    fun validateEmail(): Boolean {
        return if (app.brisaria.android.presentation.validateEmail(uiState.value.email)) {
            uiState.asMutable().value = uiState.value.copy(
                isEmailError = false,
                emailErrorText = null,
            )
            true
        } else {
            uiState.asMutable().value = uiState.value.copy(
                isEmailError = true,
                emailErrorText = R.string.login_not_valid_email_error,
            )
            false
        }
    }

    /**
     * Validates password text field with the provided rules. If not valid, the corresponding error
     * string is set.
     *
     * Will update the ui state:
     * - [LoginState.isPasswordError] will be set to true if there is an validation error.
     * - [LoginState.passwordErrorText] will be set to the corresponding string id depending on the
     * error found.
     *
     * @return true / false depending if the password is valid or not
     */
    fun validatePassword(): Boolean {
        return uiState.value.password.let {
            // A null, empty or whitespace-only password gives the "required" error before the
            // length is checked.
            if (it.isNullOrBlank()) {
                uiState.asMutable().value = uiState.value.copy(
                    isPasswordError = true,
                    passwordErrorText = R.string.login_required_password_error,
                )
                false
            } else {
                // The raw length is counted, spaces included. "12345" fails, while "123456" or "
                // abcd" passes.
                if (it.length < 6) {
                    uiState.asMutable().value = uiState.value.copy(
                        isPasswordError = true,
                        passwordErrorText = R.string.login_minimum_password_error,
                    )
                    false
                } else {
                    uiState.asMutable().value = uiState.value.copy(
                        isPasswordError = false,
                        passwordErrorText = null,
                    )
                    true
                }
            }
        }
    }

    /**
     * Analytics records only failed validation.
     */
    fun validateEmailWithAnalytics() {
        if (!validateEmail()) {
            AnalyticsManager.analytics.logLoginError(
                Analytics.Companion.LoginError.INVALID_EMAIL,
            )
        }
    }

    fun confirmEmail(nonce: String?, email: String?) {
        if (nonce != null && email != null) {
            // The same nonce and email pair is sent at most once while this ViewModel lives. The
            // pair is recorded before the request, so a repeat call made while the request is
            // running also returns here.
            if (confirmEmailData?.email == email && confirmEmailData?.nonce == nonce) {
                // Same confirmation already requested
                return
            }
            confirmEmailData = ConfirmEmailData(nonce = nonce, email = email)
            viewModelScope.launch(Dispatchers.IO) {
                val response = profileController.confirmEmailForUser(
                    email = email,
                    nonce = nonce,
                )
                uiState.asMutable().update {
                    it.copy(
                        emailConfirmation = if (response == ProfileController.EmailUpdateResponse.Success) {
                            IntentStatus.SUCCESS
                        } else {
                            IntentStatus.FAILURE
                        },
                    )
                }
            }
        }
    }

    /**
     * Sets the status back to NONE, so a confirmation result is shown once and does not reappear
     * on the next state read.
     */
    fun resetEmailConfirmation() {
        uiState.asMutable().value = uiState.value.copy(emailConfirmation = IntentStatus.NONE)
    }

    /**
     * Updates the state depending on the error given in [error].
     */
    private fun authenticationError(error: AuthenticationController.Error) {
        when (error) {
            is AuthenticationController.Error.Login -> {
                // A HandledServerError supplies a title and description meant for the user. Any
                // other exception gives no title, and its message may be null, as it is when the
                // exception itself is null.
                uiState.asMutable().value = when (val exception = error.exception) {
                    is BrisariaServerFacade.Companion.HandledServerError -> {
                        uiState.value.copy(
                            isLoading = false,
                            isErrorDialog = true,
                            errorDialogTitle = exception.userErrorTitle,
                            errorDialogMessage = exception.userErrorDescription,
                        )
                    }
                    else -> {
                        uiState.value.copy(
                            isLoading = false,
                            isErrorDialog = true,
                            errorDialogTitle = null,
                            errorDialogMessage = exception?.message,
                        )
                    }
                }
            }
            // Other errors are ignored
            else -> {}
        }
    }

    private suspend fun saveCredential(activity: Activity, username: String, password: String) {
        try {
            val createReq = CreatePasswordRequest(id = username, password = password)
            credentialManager.createCredential(context = activity, request = createReq)
            BrisariaLogger.v(TAG, "Credentials successfully added")
        } catch (e: CreateCredentialCancellationException) {
            BrisariaLogger.v(TAG, "User decided to ignore credential saving")
        } catch (e: CreateCredentialException) {
            // we ignore error here and continue on since saving has failed
            BrisariaLogger.i(TAG, "Credential saving error", e)
        }
    }

    class Factory(
        private val application: Application,
        private val navigateToHomepage: () -> Unit,
    ) : ViewModelProvider.AndroidViewModelFactory(application) {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is ignored and a LoginViewModel is always returned, so the unchecked cast
            // holds only when this class is what is requested.
            return LoginViewModel(application, navigateToHomepage) as T
        }
    }

    /**
     * Holds the data of the Login screen.
     *
     * @property isLoading Whether a loading spinner is being shown.
     * @property email The value of the text field for email.
     * @property isEmailError Whether the email text field is showing an error.
     * @property emailErrorText The string id of the error shown in the email text field.
     * @property password The value of the text field for password.
     * @property isPasswordVisible Whether the password is visible or not.
     * @property isPasswordError Whether the password text field is showing an error.
     * @property passwordErrorText The string id of the error shown in the password text field.
     * @property hasLoginFailed Whether the login failed or not.
     * @property isNoInternetErrorDialog Whether no internet error is being shown.
     * @property isErrorDialog Whether a network error dialog is being shown.
     * @property errorDialogTitle The title of the network error dialog.
     * @property errorDialogMessage The message of the network error dialog.
     * @property isLoginEnabled Whether the Login button is being enabled.
     * @property credentialFromCredentialManager Whether the entered credentials came from the CredentialManager.
     * @property emailConfirmation The status of the email confirmation.
     */
    data class LoginState(
        val isLoading: Boolean = false,
        val email: String? = null,
        val isEmailError: Boolean = false,
        val emailErrorText: Int? = null,
        val password: String? = null,
        val isPasswordVisible: Boolean = false,
        val isPasswordError: Boolean = false,
        val passwordErrorText: Int? = null,
        val hasLoginFailed: Boolean = false,
        val isNoInternetErrorDialog: Boolean = false,
        val isErrorDialog: Boolean = false,
        val errorDialogTitle: String? = null,
        val errorDialogMessage: String? = null,
        val isLoginEnabled: Boolean = false,
        val credentialFromCredentialManager: Boolean = false,
        val emailConfirmation: IntentStatus = IntentStatus.NONE,
    )
}
