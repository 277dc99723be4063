/*
 * Renders the user block of the profile list as one lazy-list item: a padded column holding the
 * user's info and then their statistics. Both parts are fed from the UI state given at
 * construction, loading flag included. The statistics' click action, when present, opens the map
 * for the previewed capture.
 */
package app.brisaria.android.presentation.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.domain.model.capture.Capture

class UserProfileItem(
    private val uiState: ProfileViewModel.ProfileUiState,
    private val onNavigateToMap: (String, String, Capture) -> Unit,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        with(lazyItemScope) {
            // Padding sits on the column, so both children share the same top and horizontal
            // insets.
            Column(modifier = Modifier
                .padding(top = brisariaSpacing.preSmall)
                .padding(horizontal = brisariaSpacing.small)) {
                UserInfoContent()
            }
        }
    }

    @Composable
    private fun ColumnScope.UserInfoContent() {
        UserInfo(
            Modifier.padding(vertical = brisariaSpacing.XS),
            uiState.userName,
            uiState.userAvatarUrl,
            uiState.userJoinDate,
            uiState.userAbout,
            uiState.isLoading,
        )

        // Statistics are only clickable while a capture is previewed
        val previewAction = uiState.previewedCapture?.let { previewedCapture ->
            remember(onNavigateToMap,
                uiState,
                previewedCapture) {
                // Because remember is keyed on the lambda, the state and the capture, this action
                // is reused across recompositions and rebuilt only when one of those keys changes.
                NavigateToMapAction(onNavigateToMap,
                    uiState,
                    previewedCapture)
            }
        }
        // Without a previewed capture, previewAction is null and is passed to UserStatistics as
        // null.
        UserStatistics(
            Modifier.padding(
                top = brisariaSpacing.XS,
                bottom = brisariaSpacing.small
            ),
            uiState.userImageCount,
            uiState.userDistance,
            previewAction,
            uiState.isLoading,
        )
    }
}
