/*
 * Backs the account information screen with a single state flow. When it is built, the view model
 * loads the existing requests through the controller and publishes them. requestInfo then files a
 * new request and appends the returned one to the list. Both paths run on the main dispatcher and
 * change state only through the private update helper. That helper copies the current state, so
 * any field not passed stays as it was. requests moves from Loading to Ready, and
 * requestTriggerStatus follows the most recent requestInfo call.
 */
package app.brisaria.android.presentation.account.information

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import app.brisaria.android.common.java.asMutable
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.common.network.common.Resource
import app.brisaria.android.domain.controller.account.information.AccountInfoRequestController
import app.brisaria.android.domain.controller.account.information.AccountInfoRequestController.LoadAccountInfoRequestsResult
import app.brisaria.android.domain.controller.account.information.AccountInfoRequestController.LoadAccountInfoRequestsResult.AccountInfo
import app.brisaria.android.domain.controller.account.information.AccountInfoRequestController.RequestAccountInfoResult
import app.brisaria.android.domain.controller.account.information.AccountInfoRequestControllerImpl
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AccountInformationViewModel(application: Application) :
    AndroidViewModel(application) {

    companion object {
        private const val TAG = "RequestAccountInfoViewModel"

        /**
         * Immutable screen state: every change replaces the whole value by copy, and a StateFlow
         * emits only when the new value is not equal to the old one.
         */
        @DataClassGenerate(toString = Mode.OMIT, equalsHashCode = Mode.KEEP)
        data class AccountInformationUiState(
            val requests: Resource<List<AccountInfo>> = Resource.Ready(emptyList()),
            val loadingFailed: Boolean = false,
            val requestTriggerStatus: RequestTriggerStatus = RequestTriggerStatus.NONE,
            val loadingSucceeded: Boolean = false,
        )

        /**
         * Outcome of the latest requestInfo call: REQUESTING while it waits, then SUCCESS or FAIL.
         * Only the initial load sets NONE.
         */
        enum class RequestTriggerStatus {
            NONE,
            REQUESTING,
            SUCCESS,
            FAIL,
        }

        // Null arguments keep the current value of the corresponding field
        private fun MutableStateFlow<AccountInformationUiState>.update(
            requests: Resource<List<AccountInfo>>? = null,
            loadingFailed: Boolean? = null,
            requestTriggerStatus: RequestTriggerStatus? = null,
        ) {
            // Because null means keep, no field can be cleared through this helper.
            this.value = this.value.copy(
                requests = requests ?: this.value.requests,
                loadingFailed = loadingFailed ?: this.value.loadingFailed,
                requestTriggerStatus = requestTriggerStatus ?: this.value.requestTriggerStatus,
            )
        }
    }

    /**
     * The user id and token are passed as lambdas, so each is read when the controller invokes it
     * rather than once here. The user id is null whenever currentUserFlow does not hold Ready.
     */
    private val accountInfoRequestController: AccountInfoRequestController =
        AccountInfoRequestControllerImpl(
            { (AuthenticationControllerImpl.currentUserFlow.value as? Resource.Ready)?.data?.userId },
            { AuthenticationControllerImpl.accessToken },
        )

    /**
     * Created as a MutableStateFlow but exposed as StateFlow; only this class writes to it,
     * through asMutable.
     */
    val accountInfoScreenUiState: StateFlow<AccountInformationUiState> =
        MutableStateFlow(AccountInformationUiState())

    init {
        // Starts the initial load as soon as the view model is built, in viewModelScope, so it is
        // cancelled along with the view model.
        viewModelScope.launch(Dispatchers.Main) {
            // Set to loading
            accountInfoScreenUiState.asMutable().update(
                requests = Resource.Loading(),
                loadingFailed = false,
                requestTriggerStatus = RequestTriggerStatus.NONE,
            )

            when (val loadAccountInfoRequestsResult =
                accountInfoRequestController.loadAccountInfoRequests()) {
                is LoadAccountInfoRequestsResult.Error -> {
                    BrisariaLogger.d(
                        TAG,
                        "Error during request account info: ${loadAccountInfoRequestsResult.exception?.message ?: "No message"}"
                    )
                    // requests is left as Loading from the step above; the failure shows only
                    // through loadingFailed.
                    accountInfoScreenUiState.asMutable().update(
                        loadingFailed = true,
                    )
                }

                is LoadAccountInfoRequestsResult.Success -> {
                    // Passing null keeps requestTriggerStatus, so a status set by a requestInfo
                    // call made while this load was running is not overwritten.
                    accountInfoScreenUiState.asMutable().update(
                        requests = Resource.Ready(loadAccountInfoRequestsResult.requests),
                        loadingFailed = false,
                        requestTriggerStatus = null,
                    )
                }
            }
        }
    }


    /**
     * Files one new request. Each call starts its own coroutine, which can interleave with the
     * initial load at suspension points even though both run on the main dispatcher.
     */
    fun requestInfo() {
        viewModelScope.launch(Dispatchers.Main) {
            // The list is captured before requests is replaced by Loading below. A successful
            // request appends to the Ready list in the state at that time, or to this snapshot
            // when the state is not Ready, so reading only after the update would lose the
            // existing list.
            val currentRequestList =
                (accountInfoScreenUiState.value.requests as? Resource.Ready)?.data
            accountInfoScreenUiState.asMutable().update(
                requests = Resource.Loading(),
                loadingFailed = false,
                requestTriggerStatus = RequestTriggerStatus.REQUESTING,
            )
            when (val requestAccountInfoResult =
                accountInfoRequestController.requestAccountInfo()) {
                is RequestAccountInfoResult.Error -> {
                    BrisariaLogger.d(
                        TAG,
                        "Error during request account info: ${requestAccountInfoResult.exception?.message ?: "No message"}"
                    )
                    // Restores the list instead of leaving it as Loading. It uses the state's
                    // Ready value if the initial load finished meanwhile, or otherwise the
                    // snapshot. If neither exists, null keeps requests as Loading. loadingFailed
                    // is not changed here.
                    accountInfoScreenUiState.asMutable().update(
                        requests = (accountInfoScreenUiState.value.requests as? Resource.Ready)
                            ?: currentRequestList?.let { Resource.Ready(it) },
                        requestTriggerStatus = RequestTriggerStatus.FAIL,
                    )
                }

                is RequestAccountInfoResult.Success -> {
                    // If neither the state nor the snapshot holds a Ready list, the result holds
                    // only the new request.
                    // Otherwise it is appended, so two listed requests become three.
                    accountInfoScreenUiState.asMutable().update(
                        requests = Resource.Ready(
                            ((accountInfoScreenUiState.value.requests as? Resource.Ready)?.data
                                ?: currentRequestList).orEmpty()
                                .toMutableList()
                                .apply {
                                    add(requestAccountInfoResult.request)
                                }
                        ),
                        requestTriggerStatus = RequestTriggerStatus.SUCCESS,
                    )
                }
            }
        }
    }
}
