/*
 * Closes the toolbar menu by setting the shared flag false; repeat calls change nothing.
 */
package app.brisaria.android.presentation.explore

import androidx.compose.runtime.MutableState

class ExploreImageScreenToolbarMenuDismiss(
    private val showMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMenu.`value` = false
    }
}
