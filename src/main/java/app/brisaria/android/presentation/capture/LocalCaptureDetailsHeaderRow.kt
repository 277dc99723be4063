/*
 * Renders the header row above the capture images grid, with a title on the left and a button on
 * the right that switches multi-select mode on or off. The current uiState decides the button
 * label and is also handed to ToggleMultiSelectAction, which works out the new mode when the
 * button is clicked.
 */
package app.brisaria.android.presentation.capture

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.brisaria.android.common.design.components.BrisariaButton
import app.brisaria.android.common.design.components.BrisariaButtonVisualType
import app.brisaria.android.common.design.theme.typography.refTypography
import com.brisaria.app.R

/**
 * Item content for the images header row:
 *   Row(modifier, verticalAlignment, horizontalArrangement) {
 *       Text(images title)
 *       Spacer(Modifier.weight(1f))
 *       BrisariaButton(..., text = if (isMultiSelectEnabled) cancel else select, ...)
 *   }
 */
internal class LocalCaptureDetailsHeaderRow(
    private val uiState: LocalCaptureDetailsViewModel.CaptureDetailsUiState,
    private val localCaptureDetailsViewModel: LocalCaptureDetailsViewModel,
) {

    /**
     * The grid item scope is accepted to match the item content signature; the body only reads
     * uiState and the view model.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // The height is fixed at 60.dp, and CenterVertically places the title and the button on
        // the row's middle line.
        Row(
            modifier = Modifier.height(60.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = stringResource(R.string.capture_details_header_images_title),
                color = MaterialTheme.colorScheme.onSurface,
                style = refTypography.bodyLargeMedium,
            )
            // The weighted spacer takes up all the leftover width, which pushes the button to the
            // far edge even though the arrangement is Start.
            Spacer(modifier = Modifier.weight(1f))
            BrisariaButton(
                type = BrisariaButtonVisualType.EXTRA_SMALL_FILL_FLEXIBLE,
                text = if (uiState.isMultiSelectEnabled)
                    stringResource(R.string.capture_details_header_button_cancel)
                else
                    stringResource(R.string.capture_details_header_button_select),
                onClick = remember(localCaptureDetailsViewModel, uiState) {
                    // remember is keyed on uiState, so each new state rebuilds the action; a stale
                    // action would negate an old isMultiSelectEnabled and could set the mode it
                    // already has.
                    ToggleMultiSelectAction(localCaptureDetailsViewModel, uiState)
                },
            )
        }
    }
}
