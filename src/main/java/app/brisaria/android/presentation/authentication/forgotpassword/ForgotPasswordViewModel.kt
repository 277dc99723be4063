/*
 * Drives a forgot-password screen by holding one immutable ForgotPassword snapshot in a state flow
 * and replacing it via copy on each user action or server reply. Typing stores the email and
 * enables sending. Sending checks the email format, then connectivity, then sets loading and
 * requests a reset on an IO coroutine. The callback maps each response kind to a handler that
 * clears loading and shows either the check-your-email state, an error dialog or an inline email
 * error.
 */
package app.brisaria.android.presentation.authentication.forgotpassword

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.brisaria.android.data.BrisariaServerFacade
import app.brisaria.android.domain.controller.authentication.AuthenticationController
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.old.activity.Utils
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.brisaria.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ForgotPasswordViewModel(application: Application) : AndroidViewModel(application) {

   private val authenticationController = AuthenticationControllerImpl

   val uiState: StateFlow<ForgotPassword>
   private val _uiState: MutableStateFlow<ForgotPassword> = MutableStateFlow(ForgotPassword())

   init {
      // The public flow is the same object as _uiState seen read-only, so collectors receive every
      // value written below.
      uiState = _uiState
   }

   fun onPositiveButtonErrorDialogClick() {
      _uiState.value = _uiState.value.copy(isErrorDialog = false)
   }

   fun onPositiveButtonNoInternetErrorDialogClick() {
      _uiState.value = _uiState.value.copy(isNoInternetErrorDialog = false)
   }

   fun updateEmail(email: String) {
      // Any non-empty text enables sending, e.g. "a"; the format is checked only when sending.
      _uiState.value = _uiState.value.copy(email = email, isSendEnabled = email.isNotEmpty())
   }

   /**
    * On success this also clears an inline error left by an earlier attempt or by the
    * unknown-email reply.
    */
   fun validateEmail(): Boolean = if (app.brisaria.android.presentation.validateEmail(_uiState.value.email)) {
      _uiState.value = _uiState.value.copy(isEmailError = false)
      true
   } else {
      _uiState.value = _uiState.value.copy(isEmailError = true, emailErrorText = R.string.forgot_password_not_valid_email_error)
      false
   }

   fun sendPasswordResetEmail() {
      // The && short-circuits, so a malformed email never reaches the connectivity check and never
      // raises the no-internet dialog.
      if (validateEmail() && validateInternetConnection()) {
         _uiState.value = _uiState.value.copy(isLoading = true)

         viewModelScope.launch(Dispatchers.IO) {
            authenticationController.requestPasswordReset(
            _uiState.value.email ?: "") { resetResponse ->
               when (resetResponse) {
                  // Each branch ends with isLoading false, so the loading state never outlives a
                  // reply.
                  AuthenticationController.ForgetPasswordResponse.Success -> handleForgetPasswordSuccess()
                  is AuthenticationController.ForgetPasswordResponse.HandledServerError -> handleForgetPasswordError(resetResponse.exception)
                  AuthenticationController.ForgetPasswordResponse.UnknownEmail -> handleForgetPasswordUnknownEmail()
                  // Passing null leaves the error dialog's title and text null.
                  AuthenticationController.ForgetPasswordResponse.UnknownError -> handleForgetPasswordError(null)
               }
            }
         }
      }
   }

   internal fun handleForgetPasswordSuccess() {
      _uiState.value = _uiState.value.copy(
         isLoading = false,
         isEmailError = false,
         isCheckYourEmailShown = true,
      )
   }

   internal fun handleForgetPasswordError(exception: BrisariaServerFacade.Companion.HandledServerError?) {
      _uiState.value = _uiState.value.copy(
         isLoading = false,
         isErrorDialog = true,
         errorDialogTitle = exception?.userErrorTitle,
         errorDialogText = exception?.userErrorDescription,
      )
   }

   internal fun handleForgetPasswordUnknownEmail() {
      _uiState.value = _uiState.value.copy(
         isLoading = false,
         isEmailError = true,
         emailErrorText = R.string.forgot_password_no_account_for_email_error,
      )
   }

   private fun validateInternetConnection(): Boolean {
      val isOnline = Utils.isOnline(getApplication())
      // Being online also clears a no-internet dialog left from an earlier attempt.
      _uiState.value = _uiState.value.copy(isNoInternetErrorDialog = !isOnline)

      return isOnline
   }

   /**
    * StateFlow skips values equal to the current one, so a copy that changes nothing emits
    * nothing.
    */
   @DataClassGenerate(equalsHashCode = Mode.KEEP, toString = Mode.OMIT)
   data class ForgotPassword(
      val isLoading: Boolean = false,
      val email: String? = null,
      val isEmailError: Boolean = false,
      val emailErrorText: Int? = null,
      val isNoInternetErrorDialog: Boolean = false,
      val isErrorDialog: Boolean = false,
      val errorDialogTitle: String? = null,
      val errorDialogText: String? = null,
      val isSendEnabled: Boolean = false,
      val isCheckYourEmailShown: Boolean = false,
   )

}
