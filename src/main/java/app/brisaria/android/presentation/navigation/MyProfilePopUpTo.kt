/*
 * Navigation-options lambda that pops the back stack up to the given start destination route,
 * leaving that destination itself in place.
 */
package app.brisaria.android.presentation.navigation

import androidx.navigation.NavOptionsBuilder

class MyProfilePopUpTo(
    val startDestination: String,
) : (NavOptionsBuilder) -> Unit {
    override fun invoke(optionsBuilder: NavOptionsBuilder) {
        optionsBuilder.popUpTo(startDestination)
    }
}
