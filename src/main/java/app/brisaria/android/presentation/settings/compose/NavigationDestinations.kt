/*
 * Sub-screens that the settings screen can ask the route to open.
 */
package app.brisaria.android.presentation.settings.compose

enum class NavigationDestinations {

	ORGANIZATIONS, BLOCKED_ADDRESSES, CHANGE_PASSWORD, REQUEST_ACCOUNT_INFO, DELETE_ACCOUNT, THEMES,
}
