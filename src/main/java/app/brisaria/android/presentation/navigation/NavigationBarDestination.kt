/*
 * Defines three fixed destinations whose declaration order sets their ordinals, with HOME at 0.
 */
package app.brisaria.android.presentation.navigation

enum class NavigationBarDestination {
    HOME,
    CAMERA,
    EXPLORE
}
