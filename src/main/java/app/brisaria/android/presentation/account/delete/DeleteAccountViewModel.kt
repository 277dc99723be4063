/*
 * Runs account deletion for a screen. A caller first sets whether images are deleted too, then
 * calls deleteAccount with a password and reason. The request goes to the authentication
 * controller, and deleteResult reports the outcome: null before any attempt, then Loading, then
 * Ready with the controller's response.
 */
package app.brisaria.android.presentation.account.delete

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.brisaria.android.common.java.asMutable
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.common.network.common.Resource
import app.brisaria.android.domain.controller.authentication.AuthenticationController
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class DeleteAccountViewModel(application: Application) : AndroidViewModel(application) {

  companion object {
    private const val TAG = "DeleteAccountViewModel"
    const val DELETE_WITH_IMAGES_KEY = "mly_account_delete_nav_key"
  }

  private val _accountWithImages = MutableStateFlow(false)

  private val _deleteResult =
    MutableStateFlow<Resource<AuthenticationController.DeleteAccountResponse>?>(null)

  val accountWithImages: StateFlow<Boolean> = _accountWithImages

  val deleteResult: StateFlow<Resource<AuthenticationController.DeleteAccountResponse>?> =
    _deleteResult

  val authenticationController: AuthenticationController = AuthenticationControllerImpl

  fun setDeleteWithImages(withImages: Boolean): Job = viewModelScope.launch {
    _accountWithImages.asMutable().emit(withImages)
  }

  fun deleteAccount(password: String, reason: String) {
    // A call made while the state shows Loading is dropped, with only a log line.
    if (_deleteResult.value is Resource.Loading) {
      BrisariaLogger.v(TAG, "Account deletion is in progress, can't start a new request")
      return
    }
    // An empty password is answered locally with a Ready WRONG_PASSWORD result, and the controller
    // is not called.
    if (password.isEmpty()) {
      BrisariaLogger.v(TAG, "Password is empty")
      viewModelScope.launch {
        _deleteResult.asMutable().emit(
          Resource.Ready(
            AuthenticationController.DeleteAccountResponse.WRONG_PASSWORD
          )
        )
      }
      return
    }
    // The images flag is read once here, so a setDeleteWithImages call after this point does not
    // change a request already made.
    val deleteWithImages = _accountWithImages.value
    BrisariaLogger.i(TAG, "Deleting a user account with images $deleteWithImages")
    viewModelScope.launch {
      _deleteResult.asMutable().emit(Resource.Loading())
    }
    authenticationController.deleteAccount(
      password,
      reason,
      deleteWithImages
    ) { response ->
      BrisariaLogger.d(TAG, "Account deletion response $response")
      // Any response is wrapped in Ready, which also lifts the Loading check at the top of this
      // method.
      viewModelScope.launch {
        _deleteResult.asMutable().emit(Resource.Ready(response))
      }
    }
  }
}
