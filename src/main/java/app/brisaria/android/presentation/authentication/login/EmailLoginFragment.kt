/*
 * Hosts the email login screen in a fragment: it builds a Compose view, logs a screen view for
 * analytics, and renders EmailLoginScreen from the view model's UI state. Text edits, focus loss,
 * login and dialog dismissals go to the view model, while signup, forgot-password and back are
 * handled here through navigation.
 */
package app.brisaria.android.presentation.authentication.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.analytics.ViewName
import app.brisaria.android.common.design.theme.BrisariaTheme
import app.brisaria.android.old.activity.BaseFragment
import com.brisaria.app.R

class EmailLoginFragment : BaseFragment() {

    /**
     * viewModels() scopes the view model to this fragment, so entered text and errors survive
     * configuration changes.
     */
    private val viewModel: LoginViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val composeView = ComposeView(requireContext())


        // This runs on every onCreateView call, so recreating the view, such as when returning
        // from the back stack, logs the view again.
        AnalyticsManager.analytics.logViewBrowsed(ViewName.ACCOUNT_LOGIN)

        composeView.setContent {
            BrisariaTheme {
                // collectAsState recomposes the screen each time the view model emits a new state.
                val uiState by viewModel.uiState.collectAsState()

                EmailLoginScreen(
                    uiState = uiState ,
                    onNavigateToSignup = { navigateToSignUp() },
                    onLoginClick = { viewModel.onLoginClick() },
                    onForgotPasswordClick = { navigateToForgotPassword() },
                    onBackClick = { navigateBack() },
                    onDismissNoInternetDialog = { viewModel.onPositiveButtonNoInternetErrorDialogClick() },
                    onDismissErrorDialog = { viewModel.onPositiveButtonErrorDialogClick() },
                    onEmailChanged = viewModel::updateEmail,
                    onEmailFocusLost = viewModel::validateEmail,
                    onPasswordChanged = viewModel::updatePassword,
                    onPasswordFocusLost = viewModel::validatePassword,
                )
            }
        }
        return composeView
    }

    private fun navigateToSignUp() {
        // The action must be reachable from the current destination in the navigation graph, or
        // navigate throws.
        findNavController().navigate(R.id.action_login_fragment_to_registration_fragment)
    }
    private fun navigateToForgotPassword() {
        findNavController().navigate(R.id.action_login_fragment_to_forgot_password_fragment)
    }
    private fun navigateBack() {
        // If the fragment is detached, activity is null and the back press is skipped.
        activity?.onBackPressedDispatcher?.onBackPressed()
    }

}
