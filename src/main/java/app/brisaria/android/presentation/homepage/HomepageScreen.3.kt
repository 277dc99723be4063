package app.brisaria.android.presentation.homepage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.brisaria.android.common.design.theme.colors.getOnSecondaryFixed
import app.brisaria.android.common.design.theme.colors.getSurfaceContainerOpacity
import app.brisaria.android.common.design.theme.shapes.brisariaShapes
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography
import com.brisaria.app.R

// Card that shows an upload in progress, with its progress bar, its size description and a cancel button.
@Composable
fun UploadInProgressCard(
    modifier: Modifier = Modifier,
    uploadInProgressItem: HomepageViewModel.UploadInProgressItem,
    onCancelClick: () -> Unit,
) {
    // The total is floored at 1 so a zero total cannot divide by zero. The ratio is capped at
    // 0.99, so the bar and the percentage never show complete while this card is on screen. For
    // example, 200 of 200 MB gives 1.0, which is shown as 0.99. There is no lower cap.
    val progress =
        (
            uploadInProgressItem.uploadedSizeInMB.toFloat() /
                maxOf(uploadInProgressItem.totalSizeInMB, 1L)
        ).coerceAtMost(0.99f)

    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(brisariaShapes.medium)
                .background(getSurfaceContainerOpacity(MaterialTheme.colorScheme))
                .padding(
                    start = brisariaSpacing.small,
                    top = brisariaSpacing.preSmall,
                    end = brisariaSpacing.small,
                    bottom = brisariaSpacing.preSmall,
                ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Weight 1 lets the text column take whatever width the fixed 40dp cancel button leaves in
        // the row.
        Column(
            modifier =
                Modifier
                    .weight(1f),
            verticalArrangement = Arrangement.spacedBy(brisariaSpacing.XS),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.upload_in_progress_card_title),
                style = refTypography.bodyLargeBold,
                color = getOnSecondaryFixed(MaterialTheme.colorScheme),
            )

            // The lambda returns the ratio computed above, so the bar and the percentage text
            // always agree.
            LinearProgressIndicator(
                progress = { progress },
                modifier =
                    Modifier
                        .height(4.dp)
                        .fillMaxWidth(),
                color = MaterialTheme.colorScheme.tertiary,
                trackColor = MaterialTheme.colorScheme.surface,
                strokeCap = StrokeCap.Round,
            )

            // The percentage comes from the capped ratio and is truncated by toInt. For example,
            // 50 of 200 MB shows "25%", and 0.999 shows "99%". The size argument is the total in
            // MB, not the uploaded amount.
            Text(
                text =
                    stringResource(
                        R.string.upload_in_progress_card_description,
                        "${(progress * 100).toInt()}%",
                        uploadInProgressItem.totalSizeInMB,
                    ),
                style = refTypography.bodySmall,
                color = getOnSecondaryFixed(MaterialTheme.colorScheme),
            )
        }

        IconButton(
            onClick = onCancelClick,
            modifier =
                Modifier
                    .padding(horizontal = brisariaSpacing.preSmall)
                    .size(40.dp),
        ) {
            Icon(
                painter = painterResource(R.drawable.upload_resume_button_icon),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
