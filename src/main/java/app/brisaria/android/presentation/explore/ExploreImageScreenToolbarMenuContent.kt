/*
 * Fills a dropdown menu with up to three image actions: share, report and delete. Each item
 * appears only when its callback is non-null, so a caller hides an action by passing null, and
 * with all three null the menu has no items. Any item closes the menu through the shared showMenu
 * flag.
 */
package app.brisaria.android.presentation.explore

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.brisaria.app.R

@Composable
fun ColumnScope.ExploreImageScreenToolbarMenuContent(
    onShareImageClick: (() -> Unit)?,
    onReportImageClick: (() -> Unit)?,
    onDeleteImageClick: (() -> Unit)?,
    showMenu: MutableState<Boolean>,
) {
    if (onShareImageClick != null) {
        // Each click clears the menu flag before running the action, so the menu closes whatever
        // the callback does next.
        DropdownMenuItem(
            text = { Text(text = stringResource(id = R.string.explore_captures_share)) },
            onClick = {
                showMenu.`value` = false
                onShareImageClick()
            },
        )
    }
    if (onReportImageClick != null) {
        DropdownMenuItem(
            text = { Text(text = stringResource(id = R.string.image_viewer_report_image)) },
            onClick = {
                showMenu.`value` = false
                onReportImageClick()
            },
        )
    }
    if (onDeleteImageClick != null) {
        // Delete is drawn in the theme's error colour to set it apart from the other actions.
        DropdownMenuItem(
            text = {
                Text(
                    text = stringResource(id = R.string.image_viewer_delete_image),
                    color = MaterialTheme.colorScheme.error,
                )
            },
            onClick = {
                showMenu.`value` = false
                onDeleteImageClick()
            },
        )
    }
}
