/*
 * Connects the view model to the screen. Its state flow is collected only while the lifecycle is
 * at least started, each new value recomposes RequestAccountInfoScreen, and info requests from the
 * screen go back to the view model.
 */
package app.brisaria.android.presentation.account.information

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun RequestAccountInfoRoute(
    onNavigateBack: () -> Unit,
    accountInformationViewModel: AccountInformationViewModel,
    onShowSnackBar: (String) -> Unit
) {
  val accountInfoScreenState by
      accountInformationViewModel.accountInfoScreenUiState.collectAsStateWithLifecycle()
  RequestAccountInfoScreen(
      uiState = accountInfoScreenState,
      onRequestInfo = accountInformationViewModel::requestInfo,
      onBackPressed = onNavigateBack,
      onShowSnackBar = onShowSnackBar)
}
