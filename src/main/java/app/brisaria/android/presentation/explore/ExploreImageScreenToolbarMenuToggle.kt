/*
 * Flips the shared menu flag, opening a closed menu or closing an open one.
 */
package app.brisaria.android.presentation.explore

import androidx.compose.runtime.MutableState

class ExploreImageScreenToolbarMenuToggle(
    private val showMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMenu.`value` = !showMenu.`value`
    }
}
