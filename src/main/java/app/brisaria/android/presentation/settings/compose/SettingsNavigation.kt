package app.brisaria.android.presentation.settings.compose

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.compose.composable
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.analytics.ScreenName
import app.brisaria.android.presentation.findActivity
import app.brisaria.android.presentation.settings.viewmodels.SettingsViewModel

private const val SETTINGS_ROUTE = "settings_route"

fun NavController.navigateToSettings(
    launchSingleTop: Boolean = false,
    popUpTo: (NavOptionsBuilder) -> Unit = {},
) {
    navigate(SETTINGS_ROUTE) {
        this.launchSingleTop = launchSingleTop
        popUpTo(this)
    }
}

fun NavGraphBuilder.settingsScreen(
    onNavigateBack: () -> Unit,
    onThemeSelected: () -> Unit,
    onPrivateAccountClick: () -> Unit,
    onOrganizationsClick: () -> Unit,
    onRequestAccountInfoClick: () -> Unit,
    onChangePasswordClick: () -> Unit,
    onDeleteAccountClick: () -> Unit,
    onSignOutResult: () -> Unit,
) {
    composable(SETTINGS_ROUTE) {
        val activity = LocalContext.current.findActivity()
        LaunchedEffect(Unit) {
            AnalyticsManager.analytics.trackScreenView(activity, ScreenName.SETTINGS)
        }
        val settingsViewModel: SettingsViewModel =
            viewModel(factory = SettingsViewModel.Factory(activity.application, onSignOutResult))
        SettingsRoute(
            onNavigateToOrganizations = onOrganizationsClick,
            onNavigateToBlockedAddresses = onPrivateAccountClick,
            onNavigateToDeleteAccount = onDeleteAccountClick,
            onNavigateToSelectThemes = onThemeSelected,
            onNavigateToRequestAccountInfo = onRequestAccountInfoClick,
            onNavigateToChangePassword = onChangePasswordClick,
            onNavigateBack = onNavigateBack,
            settingsViewModel = settingsViewModel,
        )
    }
}
