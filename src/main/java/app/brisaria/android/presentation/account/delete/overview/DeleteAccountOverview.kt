/*
 * Shows the first step of account deletion as a fragment whose view is a Compose screen backed by
 * a view model scoped to this fragment. The screen's details callback puts the view model's
 * account-with-images value in a bundle and navigates to the details destination. Its back
 * callback hands off to the activity.
 */
package app.brisaria.android.presentation.account.delete.overview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.navigation.findNavController
import app.brisaria.android.common.design.theme.BrisariaTheme
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.old.activity.BaseFragment
import app.brisaria.android.presentation.account.delete.DeleteAccountViewModel
import com.brisaria.app.R

class DeleteAccountOverview: BaseFragment() {
    private val viewModel: DeleteAccountViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Built with requireContext, so this runs only while the fragment is attached.
        val view = ComposeView(requireContext())
        BrisariaLogger.d(TAG, "onCreateView")
        view.setContent {
                BrisariaTheme {
                    DeleteAccountOverviewScreen(
                        viewModel = viewModel,
                        navigateToDetails = {
                            view.findNavController().navigate(
                                R.id.action_delete_account_overview_to_delete_account_details,
                                bundleOf(
                                    "mly_account_delete_nav_key" to viewModel.accountWithImages.value
                                )
                            )
                        },
                        onBackPressed = {
                            requireActivity().onBackPressed()
                        }
                    )
                }
        }
        return view
    }

    companion object {
        private const val TAG = "DeleteAccountOverview"
    }
}
