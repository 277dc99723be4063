/*
 * Connects the settings screen to navigation. SettingsScreen reports a NavigationDestinations
 * value, and this route calls the matching navigation callback. The back action is handed through
 * unchanged.
 */
package app.brisaria.android.presentation.settings.compose

import androidx.compose.runtime.Composable
import app.brisaria.android.presentation.settings.viewmodels.SettingsViewModel

@Composable
fun SettingsRoute(

	onNavigateToOrganizations: () -> Unit,

	onNavigateToBlockedAddresses: () -> Unit,

	onNavigateToDeleteAccount: () -> Unit,

	onNavigateToSelectThemes: () -> Unit,

	onNavigateToRequestAccountInfo: () -> Unit,

	onNavigateToChangePassword: () -> Unit,

	onNavigateBack: () -> Unit,

	settingsViewModel: SettingsViewModel,
) {

	SettingsScreen(
		settingsViewModel, { navigationDestinations ->
			when (navigationDestinations) {
				NavigationDestinations.ORGANIZATIONS -> onNavigateToOrganizations()
				NavigationDestinations.BLOCKED_ADDRESSES -> onNavigateToBlockedAddresses()
				NavigationDestinations.DELETE_ACCOUNT -> onNavigateToDeleteAccount()
				NavigationDestinations.THEMES -> onNavigateToSelectThemes()
				NavigationDestinations.CHANGE_PASSWORD -> onNavigateToChangePassword()
				NavigationDestinations.REQUEST_ACCOUNT_INFO -> onNavigateToRequestAccountInfo()
			}
		}, onNavigateBack
	)
}
