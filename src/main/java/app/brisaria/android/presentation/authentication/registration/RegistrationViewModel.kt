/*
 * Drives the sign-up form. Every edit or validation replaces the immutable RegistrationUiState
 * held in a StateFlow that the screen observes. signUp runs the field and connectivity checks,
 * registers through AuthenticationControllerImpl off the main thread, saves the password with
 * CredentialManager, and then keeps retrying login. Two collectors started in init react to
 * controller output: registration errors reset progress and open an error dialog, and a ready
 * non-null user triggers navigateToHomepage. All writes read the current value and copy it, so
 * each change swaps the whole state object.
 */
package app.brisaria.android.presentation.authentication.registration

import android.app.Activity
import android.app.Application
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CredentialManager
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.brisaria.android.common.analytics.Analytics
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.java.TimeDelay
import app.brisaria.android.common.java.asMutable
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.common.network.common.Resource
import app.brisaria.android.data.BrisariaServerFacade
import app.brisaria.android.domain.controller.authentication.AuthenticationController
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.old.activity.Utils
import app.brisaria.android.presentation.BrisariaApplication
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TAG = "RegistrationViewModel"

class RegistrationViewModel(
    application: Application,
    val navigateToHomepage: () -> Unit,
) : AndroidViewModel(application) {

    private val authenticationController = AuthenticationControllerImpl
    /**
     * Lazy, so the manager is only created when a successful registration saves credentials.
     */
    private val credentialManager by lazy { CredentialManager.create(application) }

    /**
     * Wait applied before every automatic login attempt in tryLogin, including the first.
     */
    private val loginPerpetualDelay: TimeDelay.Delay = TimeDelay.inSeconds(5L)

    /**
     * Exposed read-only; internal writes go through asMutable() on the MutableStateFlow created
     * here.
     */
    val uiState: StateFlow<RegistrationUiState> = MutableStateFlow(RegistrationUiState())
    /**
     * Set to true after an automatic login succeeds; nothing in this class sets it back.
     */
    val showAutoLoginNotification: StateFlow<Boolean> = MutableStateFlow(false)

    init {
        viewModelScope.launch {
            // Only Registration errors are handled; collectLatest cancels handling of an older
            // error when a newer one arrives.
            authenticationController.authenticationErrorFlow.collectLatest { error ->
                when (error) {
                    is AuthenticationController.Error.Registration -> {
                        // A HandledServerError carries a user-facing title and description; any
                        // other exception opens the dialog with a null title and message.
                        when (val exception = error.exception) {
                            is BrisariaServerFacade.Companion.HandledServerError -> {
                                uiState.asMutable().value =
                                    uiState.value.copy(
                                        registrationProgress =
                                            RegistrationProgress.NotStarted,
                                        isErrorDialog = true,
                                        errorDialogTitle = exception.userErrorTitle,
                                        errorDialogMessage = exception.userErrorDescription,
                                    )
                            }

                            else -> {
                                uiState.asMutable().value =
                                    uiState.value.copy(
                                        registrationProgress =
                                            RegistrationProgress.NotStarted,
                                        isErrorDialog = true,
                                        errorDialogTitle = null,
                                        errorDialogMessage = null,
                                    )
                            }
                        }
                    }

                    else -> {
                        // we don't handle errors for a different method
                    }
                }
            }
        }
        viewModelScope.launch {
            // Loading and Ready-with-null-data are ignored; only a Ready value with a user
            // navigates away.
            authenticationController.currentUserFlow.collectLatest { user ->
                when (user) {
                    is Resource.Loading -> Unit
                    is Resource.Ready -> if (user.data != null) {
                        navigateToHomepage()
                    }
                }
            }
        }
    }

    /**
     * The checks use &&, so they short-circuit. For example, with a bad email and a 3-character
     * password, only the email is marked Bad. The internet check, and its dialog, only runs when
     * all three fields pass.
     */
    fun signUp(activity: Activity) {
        BrisariaLogger.d(TAG, "onSignUpClicked")
        if (
            validateEmail() &&
            validatePassword() &&
            validateUsername() &&
            validateInternetConnection()
        ) {
            BrisariaLogger.d(TAG, "starting sign up")
            viewModelScope.launch(Dispatchers.IO) {
                // The trimmed email is used both for registration and for the saved credential;
                // the password is taken as typed.
                val email =
                    uiState.value.email.orEmpty()
                        .trim()
                val password = uiState.value.password.orEmpty()

                // State changes are switched to Main because the surrounding coroutine runs on IO.
                withContext(Dispatchers.Main) {
                    uiState.asMutable().value =
                        uiState.value.copy(
                            registrationProgress = RegistrationProgress.Started,
                        )
                }

                // The username is trimmed too. When this returns false, progress stays Started
                // unless the controller emits a Registration error, which the init collector turns
                // back into NotStarted.
                val isSuccessful = authenticationController.register(
                    uiState.value.username.orEmpty().trim(),
                    email,
                    password,
                )
                if (isSuccessful) {
                    // Launched in the application scope so credential saving is not cancelled when
                    // this view model is cleared, for example after navigating to the homepage.
                    BrisariaApplication.applicationScope.launch(Dispatchers.IO) {
                        saveCredential(activity, email, password)
                    }
                    withContext(Dispatchers.Main) {
                        uiState.asMutable().value =
                            uiState.value.copy(
                                registrationProgress =
                                    RegistrationProgress.Finished,
                            )
                    }

                    // tryLogin() keeps retrying until the login succeeds; errors are not handled here
                    tryLogin()
                }
            }
        }
    }

    fun validateEmail(): Boolean {
        // Fully qualified so it calls the top-level validator in the presentation package instead
        // of recursing into this method.
        return if (app.brisaria.android.presentation.validateEmail(uiState.value.email)) {
            uiState.asMutable().value =
                uiState.value.copy(
                    emailRequirementResult = RequirementsResult.Perfect,
                )

            true
        } else {
            uiState.asMutable().value =
                uiState.value.copy(
                    emailRequirementResult = RequirementsResult.Bad,
                )

            false
        }
    }

    /**
     * Logs the validation error into the analytics system
     */
    fun validateEmailWithAnalytics() {
        // Analytics are logged only on failure; a valid email also refreshes the requirement
        // result to Perfect.
        if (!validateEmail()) {
            AnalyticsManager.analytics.logSignUpError(Analytics.Companion.SignupError.INVALID_EMAIL)
        }
    }

    fun validatePassword(): Boolean {
        val requirementsResult = when {
            // A null password counts as empty. For example, "abc12" (5 chars) gives Short(6),
            // while "abc123" gives Perfect.
            uiState.value.password.orEmpty().length < 6 ->
                RequirementsResult.Short(6)

            else -> RequirementsResult.Perfect
        }

        uiState.asMutable().value =
            uiState.value.copy(
                passwordRequirementResult = requirementsResult,
            )

        return requirementsResult is RequirementsResult.Perfect
    }

    /**
     * Logs the validation error into the analytics system
     */
    fun validatePasswordWithAnalytics() {
        if (!validatePassword()) {
            AnalyticsManager.analytics.logSignUpError(Analytics.Companion.SignupError.PASSWORD_TOO_SHORT)
        }
    }

    fun validateUsername(): Boolean {
        val requirementsResult = when {
            // Length checks come before the character check, so "a!" reports Short(3) rather than
            // Bad. A null username also gives Short(3), and 33 characters gives Long(32).
            uiState.value.username == null || uiState.value.username!!.length < 3 ->
                RequirementsResult.Short(3)

            (uiState.value.username?.length ?: 0) > 32 -> RequirementsResult.Long(32)

            // Allows ASCII letters, digits, underscore and hyphen. The `*` would accept empty, but
            // length was already checked, so "john doe" with its space gives Bad.
            !uiState.value.username.orEmpty().matches(Regex("^[a-zA-Z0-9_-]*\$")) ->
                RequirementsResult.Bad

            else -> RequirementsResult.Perfect
        }

        uiState.asMutable().value =
            uiState.value.copy(
                usernameRequirementResult = requirementsResult,
            )

        return requirementsResult is RequirementsResult.Perfect
    }

    /**
     * Logs the validation error into the analytics system
     */
    fun validateUsernameWithAnalytics() {
        if (!validateUsername()) {
            AnalyticsManager.analytics.logSignUpError(Analytics.Companion.SignupError.INVALID_USERNAME)
        }
    }

    private fun validateInternetConnection(): Boolean {
        // When offline, the no-internet dialog flag is raised; it is cleared only by
        // onPositiveButtonNoInternetErrorDialogClick.
        val isOnline = Utils.isOnline(getApplication())

        uiState.asMutable().value =
            uiState.value.copy(
                isNoInternetErrorDialog = !isOnline,
            )

        return isOnline
    }

    fun updateEmail(email: String) {
        uiState.asMutable().value =
            uiState.value.copy(
                email = email,
            )
        // Recomputed after each edit, so the button tracks whether all three fields are non-empty.
        uiState.asMutable().value = uiState.value.copy(isSignUpEnabled = isSignInEnabled())

        // Re-validates only while the field is not Perfect. A shown error clears as soon as the
        // text becomes valid, but a valid field is not flagged while typing. Because the defaults
        // are Perfect, no error appears before the field loses focus or signUp runs.
        if (uiState.value.emailRequirementResult != RequirementsResult.Perfect) {
            validateEmail()
        }
    }

    fun updateUsername(username: String) {
        uiState.asMutable().value =
            uiState.value.copy(
                username = username,
            )
        uiState.asMutable().value = uiState.value.copy(isSignUpEnabled = isSignInEnabled())

        if (uiState.value.usernameRequirementResult != RequirementsResult.Perfect) {
            validateUsername()
        }
    }

    fun updatePassword(password: String) {
        uiState.asMutable().value =
            uiState.value.copy(
                password = password,
            )
        uiState.asMutable().value = uiState.value.copy(isSignUpEnabled = isSignInEnabled())

        if (uiState.value.passwordRequirementResult != RequirementsResult.Perfect) {
            validatePassword()
        }
    }

    fun onPositiveButtonErrorDialogClick() {
        // Hides the error dialog; the title and message stay in the state until the next error
        // overwrites them.
        uiState.asMutable().value = uiState.value.copy(isErrorDialog = false)
    }

    fun onPositiveButtonNoInternetErrorDialogClick() {
        uiState.asMutable().value = uiState.value.copy(isNoInternetErrorDialog = false)
    }

    /**
     * Checks only non-emptiness, ignoring requirement results; validation happens separately in
     * signUp.
     */
    private fun isSignInEnabled(): Boolean {
        return with(uiState.value) {
            !email.isNullOrEmpty() && !password.isNullOrEmpty() && !username.isNullOrEmpty()
        }
    }

    private fun tryLogin() {
        // Each failure launches a fresh coroutine through recursion, with no attempt limit, until
        // a login succeeds or viewModelScope is cancelled.
        viewModelScope.launch(Dispatchers.IO) {
            // Wait before each login attempt
            delay(loginPerpetualDelay.asMillis)
            // Email and password are read from the state at each attempt, so edits made after
            // registration affect later attempts.
            when (authenticationController.logIn(
                uiState.value.email.toString()
                    .trim(),
                uiState.value.password.toString(),
                getApplication(),
            )
            ) {
                is AuthenticationController.LoginResult.Success -> {
                    showAutoLoginNotification.asMutable().value = true
                }

                is AuthenticationController.LoginResult.Failure -> {
                    tryLogin()
                }
            }
        }
    }

    private suspend fun saveCredential(
        activity: Activity,
        email: String,
        password: String,
    ) {
        try {
            // Shows the system prompt to store the email and password, tied to the given activity.
            credentialManager.createCredential(
                request = CreatePasswordRequest(email, password),
                context = activity,
            )
            BrisariaLogger.v(TAG, "Credentials successfully added")
        } catch (e: CreateCredentialCancellationException) {
            BrisariaLogger.v(TAG, "User decided to ignore credential saving")
        } catch (e: CreateCredentialException) {
            BrisariaLogger.i(TAG, "Credential saving error", e)
        }
    }

    /**
     * Builds the view model with the navigation callback. The cast ignores modelClass, so this
     * factory should only be asked for RegistrationViewModel.
     */
    class Factory(
        private val application: Application,
        private val navigateToHomepage: () -> Unit,
    ) : ViewModelProvider.AndroidViewModelFactory(application) {
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            RegistrationViewModel(application, navigateToHomepage) as T
    }

    /**
     * Moves from NotStarted to Started when registration begins and to Finished on success. The
     * error collector returns it to NotStarted.
     */
    sealed class RegistrationProgress {
        object NotStarted : RegistrationProgress()

        object Started : RegistrationProgress()

        object Finished : RegistrationProgress()
    }

    @DataClassGenerate(
        equalsHashCode = Mode.KEEP,
        toString_uniqueJvmName = Mode.OMIT,
    )
    /**
     * Defaults start with empty fields, Perfect requirement results so no errors show before
     * validation, and sign-up disabled.
     */
    data class RegistrationUiState(
        val registrationProgress: RegistrationProgress = RegistrationProgress.NotStarted,
        val email: String? = null,
        val emailRequirementResult: RequirementsResult = RequirementsResult.Perfect,
        val username: String? = null,
        val usernameRequirementResult: RequirementsResult = RequirementsResult.Perfect,
        val password: String? = null,
        val passwordRequirementResult: RequirementsResult = RequirementsResult.Perfect,
        val isNoInternetErrorDialog: Boolean = false,
        val isErrorDialog: Boolean = false,
        val errorDialogTitle: String? = null,
        val errorDialogMessage: String? = null,
        val isSignUpEnabled: Boolean = false,
    )

    /**
     * Short and Long carry the limit broken: minimum 6 for passwords and 3 for usernames, maximum
     * 32 for usernames. UnknownState is never assigned in this class.
     */
    sealed class RequirementsResult {
        object Perfect : RequirementsResult()

        class Short(
            val amount: Int,
        ) : RequirementsResult()

        class Long(
            val amount: Int,
        ) : RequirementsResult()

        object Bad : RequirementsResult()

        object UnknownState : RequirementsResult()
    }
}
