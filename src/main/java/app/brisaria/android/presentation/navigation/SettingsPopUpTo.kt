/*
 * Options lambda for settings navigation that pops every entry above the start destination route,
 * leaving that destination itself on the stack.
 */
package app.brisaria.android.presentation.navigation

import androidx.navigation.NavOptionsBuilder

class SettingsPopUpTo(
    val startDestination: String,
) : (NavOptionsBuilder) -> Unit {
    override fun invoke(optionsBuilder: NavOptionsBuilder) {
        optionsBuilder.popUpTo(startDestination)
    }
}
