/*
 * Draws the profile toolbar's trailing actions inside a caller-supplied row, but only when the
 * profile belongs to the current user: an edit-profile button, a settings icon button and a small
 * trailing spacer. Both buttons only call the navigation lambdas given at construction.
 */
package app.brisaria.android.presentation.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import app.brisaria.android.common.design.components.BrisariaButton
import app.brisaria.android.common.design.components.BrisariaButtonVisualType
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing

import com.brisaria.app.R

class ToolbarActions(
    private val uiState: ProfileViewModel.ProfileUiState,
    private val onNavigateToEditProfile: () -> Unit,
    private val onNavigateToSettings: () -> Unit,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // For someone else's profile nothing is emitted, which leaves the row's action area empty.
        if (uiState.isCurrentUser) {
            with(rowScope) {
                BrisariaButton(BrisariaButtonVisualType.EXTRA_SMALL_FILL_FLEXIBLE,
                    text = stringResource(R.string.edit_profile_screen_title),
                    onClick = onNavigateToEditProfile)
                IconButton(onClick = onNavigateToSettings) {
                    Icon(imageVector = Icons.Filled.Settings, contentDescription = null)
                }
                // The spacer keeps the settings icon off the row's trailing edge.
                Spacer(Modifier.size(brisariaSpacing.XXS))
            }
        }
    }
}
