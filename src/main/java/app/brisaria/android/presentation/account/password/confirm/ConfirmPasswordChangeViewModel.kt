/*
 * Holds the state of a form that sets a new password during a reset, as one StateFlow of immutable
 * UiState snapshots, each change made by copying the current value. initiateResetFlow stores the
 * nonce and email that the final request needs. Text updates recompute isResetEnabled on every
 * keystroke. They re-run validation only after an earlier validation reported a problem.
 * onSetNewPasswordClicked sends the reset request on the IO dispatcher and records its progress in
 * passwordChangeConfirmationState.
 */
package app.brisaria.android.presentation.account.password.confirm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.brisaria.android.common.java.asMutable
import app.brisaria.android.domain.controller.authentication.AuthenticationController
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ConfirmPasswordChangeViewModel(application: Application) :
    AndroidViewModel(application) {

    /**
     * The only source of form state; callers read the read-only uiState view, and every write here
     * goes through asMutable.
     */
    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState>
        get() = _uiState

    companion object {
        sealed class PasswordRequirementsResult {
            /**
             * amount is the minimum length that was required; checkPasswordRequirements always
             * passes 6.
             */
            class Short(val amount: Int) : PasswordRequirementsResult()
            data object Perfect : PasswordRequirementsResult()
        }

        sealed class PasswordConfirmationRequirementsResult {
            @DataClassGenerate(equalsHashCode = Mode.OMIT, toString_uniqueJvmName = Mode.OMIT)
            data object NotMatching : PasswordConfirmationRequirementsResult()

            @DataClassGenerate(equalsHashCode = Mode.OMIT, toString_uniqueJvmName = Mode.OMIT)
            data object Perfect : PasswordConfirmationRequirementsResult()
        }

        /**
         * NotStarted until the button is clicked or a field is revalidated, Started while the
         * request is in flight, then Finished with its success flag.
         */
        sealed class PasswordChangeConfirmationState {
            data object NotStarted : PasswordChangeConfirmationState()
            data object Started : PasswordChangeConfirmationState()
            data class Finished(val success: Boolean) : PasswordChangeConfirmationState()
        }

        /**
         * The requirement results default to Perfect, so no error appears before the first
         * validation.
         */
        @DataClassGenerate(equalsHashCode = Mode.OMIT, toString_uniqueJvmName = Mode.OMIT)
        data class UiState(
            val nonce: String = "",
            val userEmailUnderReset: String = "",
            val isResetEnabled: Boolean = false,
            val password: String? = null,
            val passwordConfirmation: String? = null,
            val passwordRequirementResult: PasswordRequirementsResult = PasswordRequirementsResult.Perfect,
            val passwordConfirmationRequirementResult: PasswordConfirmationRequirementsResult = PasswordConfirmationRequirementsResult.Perfect,
            val passwordChangeConfirmationState: PasswordChangeConfirmationState = PasswordChangeConfirmationState.NotStarted
        )
    }

    private val authenticationController: AuthenticationController =
        AuthenticationControllerImpl


    fun initiateResetFlow(nonce: String, email: String) {
        _uiState.asMutable().value =
            _uiState.value.copy(userEmailUnderReset = email, nonce = nonce)
    }

    fun updatePasswordText(password: String) {
        _uiState.asMutable().value = _uiState.value.copy(
            password = password,
            isResetEnabled = isResetEnabled(
                password,
                _uiState.value.passwordConfirmation.orEmpty()
            )
        )

        // This reads the state after the update above, so it checks the new text. For example,
        // after a Short result, typing a sixth character clears the error at once.
        if (_uiState.value.passwordRequirementResult != PasswordRequirementsResult.Perfect) {
            validatePassword()
        }
    }

    /**
     * Compares the two nullable fields directly, so a password of null and a confirmation of ""
     * count as NotMatching.
     */
    fun validatePasswordConfirmation(): Boolean {
        val requirementResult =
            if (_uiState.value.password != _uiState.value.passwordConfirmation) {
                PasswordConfirmationRequirementsResult.NotMatching
            } else {
                PasswordConfirmationRequirementsResult.Perfect
            }

        // Setting NotStarted clears any earlier Finished result whenever the fields are
        // revalidated.
        _uiState.asMutable().value =
            _uiState.asMutable().value.copy(
                passwordConfirmationRequirementResult = requirementResult,
                passwordChangeConfirmationState = PasswordChangeConfirmationState.NotStarted
            )

        return requirementResult is PasswordConfirmationRequirementsResult.Perfect
    }

    private fun checkPasswordRequirements(password: String?): PasswordRequirementsResult {
        // A null password counts as empty; "abcde" (length 5) gives Short(6), and "abcdef" gives
        // Perfect.
        return if (password.orEmpty().length < 6) {
            PasswordRequirementsResult.Short(6)
        } else {
            PasswordRequirementsResult.Perfect
        }
    }

    fun validatePassword(): Boolean {
        val requirementsResult = checkPasswordRequirements(password = _uiState.value.password)
        _uiState.asMutable().value = _uiState.asMutable().value.copy(
            passwordRequirementResult = requirementsResult,
            passwordChangeConfirmationState = PasswordChangeConfirmationState.NotStarted
        )
        return requirementsResult is PasswordRequirementsResult.Perfect
    }

    /**
     * Both rules must hold: "abcdef" with "abcdef" enables the reset, while "abc" with "abc" does
     * not because it is too short.
     */
    private fun isResetEnabled(
        password: String,
        passwordConfirmation: String
    ): Boolean =
        checkPasswordRequirements(password) is PasswordRequirementsResult.Perfect &&
                password == passwordConfirmation


    /**
     * The parameter is the confirmation text, not the password; the live re-check works the same
     * way as in updatePasswordText.
     */
    fun updatePasswordConfirmationText(password: String) {
        _uiState.asMutable().value = _uiState.value.copy(
            passwordConfirmation = password,
            isResetEnabled = isResetEnabled(_uiState.value.password.orEmpty(), password)
        )

        if (_uiState.value.passwordConfirmationRequirementResult != PasswordConfirmationRequirementsResult.Perfect) {
            validatePasswordConfirmation()
        }
    }

    fun onSetNewPasswordClicked() {
        val email = _uiState.value.userEmailUnderReset
        val nonce = _uiState.value.nonce
        // Returns without a request if no password was ever typed.
        val password = _uiState.value.password ?: return

        // Email, nonce and password are read before the launch, so the request uses the values
        // present at click time.
        viewModelScope.launch(Dispatchers.IO) {

            _uiState.asMutable().value =
                _uiState.value.copy(
                    passwordChangeConfirmationState = PasswordChangeConfirmationState.Started
                )

            val result =
                authenticationController.confirmPasswordReset(email, nonce, password)

            // Any response other than Success becomes Finished(false).
            _uiState.asMutable().value =
                _uiState.value.copy(
                    passwordChangeConfirmationState = PasswordChangeConfirmationState.Finished(
                        result is AuthenticationController.ForgetPasswordResponse.Success
                    )
                )
        }
    }
}
