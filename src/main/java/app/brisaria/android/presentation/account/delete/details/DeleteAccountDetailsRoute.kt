/*
 * Maps the details screen's completion result to navigation: a deleted account shows the feedback
 * snackbar and opens authentication selection, and anything else goes back.
 */
package app.brisaria.android.presentation.account.delete.details

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.brisaria.android.presentation.account.delete.DeleteAccountViewModel
import com.brisaria.app.R

@Composable
fun DeleteAccountDetailsRoute(
    onNavigateBack: () -> Unit,
    onNavigateToAuthenticationSelection: () -> Unit,
    onShowSnackBar: (String) -> Unit,
    deleteAccountViewModel: DeleteAccountViewModel,
) {
  // Read during composition because stringResource is composable and the result callback is not.
  val accountDeleteMessage = stringResource(id = R.string.account_has_been_deleted_feedback)
  DeleteAccountDetailsScreen(viewModel = deleteAccountViewModel) { accountDeleted ->
    if (accountDeleted) {
      onShowSnackBar(accountDeleteMessage)
      onNavigateToAuthenticationSelection()
    } else {
      onNavigateBack()
    }
  }
}
