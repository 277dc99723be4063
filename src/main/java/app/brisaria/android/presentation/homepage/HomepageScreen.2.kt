package app.brisaria.android.presentation.homepage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import app.brisaria.android.common.design.theme.colors.getSurfaceContainerOpacity
import app.brisaria.android.common.design.theme.colors.onSecondaryFixed
import app.brisaria.android.common.design.theme.shapes.brisariaShapes
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography
import com.brisaria.app.R
import java.text.SimpleDateFormat
import java.util.Locale

@Composable
fun ProcessingCapturesCard(
    modifier: Modifier = Modifier,
    processingCapturesItem: HomepageViewModel.ProcessingCapturesItem,
) {
    // clip comes before background so the fill follows the rounded shape. Padding comes after, so
    // it falls inside the filled area.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(brisariaShapes.medium)
                .background(
                    color = MaterialTheme.colorScheme.getSurfaceContainerOpacity(),
                ).padding(
                    start = brisariaSpacing.small,
                    end = brisariaSpacing.small,
                    top = brisariaSpacing.preSmall,
                    bottom = brisariaSpacing.preSmall,
                ),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(brisariaSpacing.xXS),
    ) {
        Text(
            text = stringResource(R.string.captures_processing_card_title),
            style = refTypography.bodyLargeBold,
            color = MaterialTheme.colorScheme.onSecondaryFixed,
        )
        // The dates are compared as formatted strings, so times within the same day give equal
        // text. For example, Mar 5 to Mar 7 yields "Mar 5-Mar 7".
        val startDate = processingCapturesDateFormat.format(processingCapturesItem.startDate)
        val endDate = processingCapturesDateFormat.format(processingCapturesItem.endDate)
        // A single date is shown when the captures start and end on the same day
        val rangeDateString = if (startDate == endDate) startDate else "$startDate-$endDate"
        // count picks the plural form. numberOfCaptures is passed again as the first format
        // argument, and the date range is the second.
        Text(
            text =
                pluralStringResource(
                    id = R.plurals.captures_processing_card_description,
                    count = processingCapturesItem.numberOfCaptures,
                    processingCapturesItem.numberOfCaptures,
                    rangeDateString,
                ),
            style = refTypography.bodyMidRegular,
            color = MaterialTheme.colorScheme.onSecondaryFixed,
        )
    }
}

/**
 * A getter, so each access builds a new SimpleDateFormat and reads the current default locale.
 * "MMM d" gives strings like "Mar 5".
 */
private val processingCapturesDateFormat: SimpleDateFormat
    get() = SimpleDateFormat("MMM d", Locale.getDefault())
