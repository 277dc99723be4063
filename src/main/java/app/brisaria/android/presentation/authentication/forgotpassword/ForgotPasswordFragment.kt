/*
 * Shows the forgot-password screen as Compose content inside a fragment. The screen reads the view
 * model's uiState flow as Compose state, so each new value redraws it. Email edits, validation,
 * sending and dialog dismissals go back to the view model; opening the mail app and going back go
 * through the host activity.
 */
package app.brisaria.android.presentation.authentication.forgotpassword

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.viewModels
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.analytics.ViewName
import app.brisaria.android.common.design.theme.BrisariaTheme
import app.brisaria.android.common.device.phone.openEmail
import app.brisaria.android.old.activity.BaseFragment

class ForgotPasswordFragment : BaseFragment() {
  /**
   * The viewModels delegate scopes the view model to this fragment, so its state outlives
   * configuration changes.
   */
  private val viewModel by viewModels<ForgotPasswordViewModel>()

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    return ComposeView(requireContext()).apply {
      // This runs on every view creation, so returning from the back stack logs another view.
      AnalyticsManager.analytics.logViewBrowsed(ViewName.FORGOT_PASSWORD)

      setContent {
        BrisariaTheme {
          val uiState by viewModel.uiState.collectAsState()
          ForgotPasswordScreen(
            uiState,
            onSendEmail = viewModel::sendPasswordResetEmail,
            onOpenEmailApp = ::openEmailApp,
            onBackClick = ::navigateBack,
            onNoInternetDialogPositiveClick = viewModel::onPositiveButtonNoInternetErrorDialogClick,
            onErrorDialogPositiveClick = viewModel::onPositiveButtonErrorDialogClick,
            onEmailUpdate = viewModel::updateEmail,
            onEmailFieldLostFocus = viewModel::validateEmail
          )
        }
      }
    }
  }

  private fun openEmailApp() {
    // When the fragment is detached, activity is null and the click does nothing.
    activity?.openEmail()
  }

  private fun navigateBack() {
    // Going through the dispatcher runs any registered back callbacks, just as a system back press
    // would.
    activity?.onBackPressedDispatcher?.onBackPressed()
  }
}
