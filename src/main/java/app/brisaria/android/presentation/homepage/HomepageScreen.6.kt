package app.brisaria.android.presentation.homepage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.brisaria.android.common.design.components.BrisariaButton
import app.brisaria.android.common.design.components.BrisariaButtonVisualType
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography
import com.brisaria.app.R

/**
 * Stateless card: it only renders the counts it is given and passes both clicks to the caller.
 */
@Composable
fun UploadReminderCard(
    modifier: Modifier = Modifier,
    capturesToUploadItem: HomepageViewModel.CapturesToUploadItem,
    immediately: Boolean,
    onUploadClick: () -> Unit,
    onViewClick: () -> Unit
) {
    Card(modifier = modifier) {
        // Background comes before padding in the modifier chain, so the fill also covers the
        // padded edge; the top inset uses the smaller preSmall step.
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
            modifier = Modifier
                .background(MaterialTheme.colorScheme.surfaceContainerHighest)
                .padding(
                    start = brisariaSpacing.small,
                    end = brisariaSpacing.small,
                    bottom = brisariaSpacing.small,
                    top = brisariaSpacing.preSmall
                )
        ) {
            // The immediately flag only swaps the title text; the description and buttons stay the
            // same either way.
            Text(
                text = if (immediately) {
                    stringResource(R.string.upload_reminder_card_title_wifi)
                } else {
                    stringResource(R.string.upload_reminder_card_title_ready)
                },
                style = refTypography.bodyLargeBold,
                color = MaterialTheme.colorScheme.onSurface,
                minLines = 1
            )
            // The format arguments are positional: image count first, then size in MB, matching
            // the placeholders in the string resource.
            Text(
                text = stringResource(
                    R.string.upload_reminder_card_descritpion,
                    capturesToUploadItem.imagesNumber,
                    capturesToUploadItem.sizeInMb
                ),
                style = refTypography.bodyMidRegular,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.padding(
                    top = brisariaSpacing.XXS,
                    bottom = brisariaSpacing.preSmall
                ),
                minLines = 1
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(brisariaSpacing.XS),
                verticalAlignment = Alignment.Top
            ) {
                // Both buttons take weight 1f, so they split the row width equally after the XS
                // gap; View is bordered, Upload filled.
                BrisariaButton(
                    visualType = BrisariaButtonVisualType.BORDER_PRIMARY_MEDIUM_FIXED,
                    onClick = onViewClick,
                    modifier = Modifier.weight(1f),
                    label = stringResource(R.string.upload_reminder_card_button_view)
                )
                BrisariaButton(
                    visualType = BrisariaButtonVisualType.FILL_PRIMARY_MEDIUM_FIXED,
                    onClick = onUploadClick,
                    modifier = Modifier.weight(1f),
                    label = stringResource(R.string.upload_reminder_card_button_upload_now)
                )
            }
        }
    }
}
