/*
 * Hosts the account-deletion details screen in a Compose view inside a fragment. It reads a
 * boolean argument, passes it to the view model, then renders DeleteAccountDetailsScreen with that
 * view model and a dismissal callback. When the screen reports dismissal, the callback shows a
 * toast if the account was deleted and then navigates back.
 */
package app.brisaria.android.presentation.account.delete.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.viewModels
import app.brisaria.android.common.design.theme.BrisariaTheme
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.old.activity.BaseFragment
import app.brisaria.android.presentation.account.delete.DeleteAccountViewModel
import com.brisaria.app.R

class DeleteAccountDetails : BaseFragment() {

  private val viewModel by viewModels<DeleteAccountViewModel>()

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View =
      ComposeView(requireContext()).apply {
        BrisariaLogger.d(TAG, "onCreateView")
        setContent {
          BrisariaTheme {
            // The fragment must be created with arguments or this throws; a missing key reads as
            // false.
            val deleteWithImages =
                (arguments ?: throw IllegalStateException("")).getBoolean("mly_account_delete_nav_key")
            BrisariaLogger.i(TAG, "Delete account with images $deleteWithImages")
            viewModel.setDeleteWithImages(deleteWithImages)
            DeleteAccountDetailsScreen(viewModel = viewModel, onDeleteScreenDissmissedCallback = ::closeScreenCallback)
          }
        }
      }

  /**
   * Called by the screen on dismissal; deleted is true only when the account was removed.
   */
  private fun closeScreenCallback(deleted: Boolean) {
    val activity = requireActivity()
    if (deleted) {
      Toast.makeText(activity, R.string.account_has_been_deleted_feedback, Toast.LENGTH_LONG).show()
    }
    // Navigates back in both cases, so dismissal always leaves this screen.
    activity.onBackPressed()
  }

  companion object {
    private const val TAG = "DeleteAccountDetails"
  }
}
