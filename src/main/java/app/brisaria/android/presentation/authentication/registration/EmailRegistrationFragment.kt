/*
 * Hosts the email sign-up screen by returning a ComposeView that renders RegistrationScreen from
 * the view model's uiState. The screen's callbacks go either to the view model (field updates,
 * validation, sign-up, dialog dismissal) or to fragment-level navigation. Alongside, a coroutine
 * bound to the view lifecycle watches the view model's auto-login notification flow and shows a
 * snackbar when it emits true. A page-view analytics event is logged whenever the view is created.
 */
package app.brisaria.android.presentation.authentication.registration

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.analytics.ViewName
import app.brisaria.android.common.design.theme.BrisariaTheme
import app.brisaria.android.common.device.phone.openEmail
import app.brisaria.android.old.activity.BaseFragment
import app.brisaria.android.old.activity.TabbedMainActivity
import com.brisaria.app.R
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class EmailRegistrationFragment : BaseFragment() {
  /**
   * Scoped to this fragment, so the view model and its state outlive a recreated ComposeView.
   */
  private val viewModel: RegistrationViewModel by viewModels()

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val ctx = requireContext()
    val composeView = ComposeView(ctx)

    viewLifecycleOwner.lifecycleScope.launch {
      // Collection pauses whenever the view drops below STARTED and restarts on return, so the
      // message is only shown while the screen is visible.
      viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        // collectLatest drops handling of an older value once a newer one arrives, and a false
        // value shows nothing.
        viewModel.showAutoLoginNotification.collectLatest { showNotification ->
          if (showNotification) {
            showEmailVerifiedMessage()
          }
        }
      }
    }

    // Because this runs in onCreateView, rebuilding the view after returning from the back stack
    // logs another view event.
    AnalyticsManager.analytics.logViewBrowsed(ViewName.ACCOUNT_SIGNUP)

    composeView.setContent {
      BrisariaTheme {
        // collectAsState recomposes the screen each time uiState emits a new state.
        val uiState by viewModel.uiState.collectAsState()
        RegistrationScreen(
          uiState = uiState,
          onSignUpClick = viewModel::signUp,
          onLoginClick = ::navigateToLoginPage,
          onCloseClick = ::navigateBack,
          onPositiveButtonNoInternetErrorDialogClick =
            viewModel::onPositiveButtonNoInternetErrorDialogClick,
          onPositiveButtonErrorDialogClick = viewModel::onPositiveButtonErrorDialogClick,
          updateEmail = viewModel::updateEmail,
          validateEmail = viewModel::validateEmail,
          updateUsername = viewModel::updateUsername,
          validateUsername = viewModel::validateUsername,
          updatePassword = viewModel::updatePassword,
          validatePassword = viewModel::validatePassword,
          openEmailApp = ::openEmailApp
        )
      }
    }

    return composeView
  }

  private fun navigateBack() {
    // Routing through the dispatcher lets registered back callbacks run, and a null activity makes
    // this a no-op.
    activity?.onBackPressedDispatcher?.onBackPressed()
  }

  private fun showEmailVerifiedMessage() {
    // requireActivity throws IllegalStateException when the fragment is detached, so the catch
    // keeps a late emission from crashing, and hosts other than TabbedMainActivity show nothing.
    try {
      val activity = requireActivity()
      if (activity is TabbedMainActivity) {
        activity.showSnackBar(getString(R.string.registration_thank_you_snackbar_message))
      }
    } catch (e: IllegalStateException) {
    }
  }

  private fun navigateToLoginPage() {
    findNavController().navigate(R.id.action_registration_fragment_to_login_fragment)
  }

  private fun openEmailApp() {
    // A detached fragment has no activity, so nothing opens.
    activity?.openEmail()
  }
}
