/*
 * Shows a full-screen notice made of an icon, a centred title and subtitle, and a labelled
 * progress bar near the bottom. The caller owns the progress value and passes a new one each time
 * it changes, so nothing here holds state. The two weighted spacers share the free height equally,
 * which keeps the text block centred between the top edge and the progress section.
 */
package app.brisaria.android.presentation.migration

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography
import com.brisaria.app.R

/**
 * `progress` goes straight to the indicator as a fraction of the full track, so 0.5f fills half of
 * it.
 */
@Composable
fun MigrationNotification(
    modifier: Modifier = Modifier,
    progress: Float,
) {
    Column(
        modifier =
            modifier
                .fillMaxHeight()
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .padding(horizontal = brisariaSpacing.large),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // This weight only works inside the Column scope. Together with the spacer below the
        // subtitle, each spacer takes half of the leftover height.
        Spacer(modifier = Modifier.weight(1f))
        // Padding comes after `size`, so the bottom padding eats into the 48dp box instead of
        // adding to it. ContentScale.Fit then scales the drawable to fit what is left while
        // keeping its aspect ratio.
        Image(
            modifier =
                Modifier
                    .size(48.dp)
                    .align(Alignment.CenterHorizontally)
                    .padding(bottom = brisariaSpacing.preSmall),
            painter = painterResource(id = R.drawable.ic_exclamation_in_circle),
            contentDescription = "Info sign",
            contentScale = ContentScale.Fit,
        )
        Text(
            text = stringResource(R.string.capture_migration_title),
            modifier = Modifier.padding(bottom = brisariaSpacing.preSmall),
            color = MaterialTheme.colorScheme.onSurface,
            style = refTypography.titleLargeBold,
            textAlign = TextAlign.Center,
        )
        Text(
            text = stringResource(R.string.capture_migration_subtitle),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = refTypography.bodyLargeRegular,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.weight(1f))
        // Start alignment left-aligns the label over the progress bar, even though the outer
        // Column centres its children.
        Column(
            modifier = Modifier.padding(bottom = brisariaSpacing.large),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = stringResource(R.string.capture_migration_progressbar),
                modifier = Modifier.padding(bottom = brisariaSpacing.XS),
                color = MaterialTheme.colorScheme.onSurface,
                style = refTypography.bodyLargeBold,
            )
            // The track uses the same surface colour as the screen background, so only the filled
            // part of the bar is visible.
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.height(4.dp).fillMaxWidth(),
                color = MaterialTheme.colorScheme.tertiary,
                trackColor = MaterialTheme.colorScheme.surface,
                strokeCap = StrokeCap.Round,
            )
        }
    }
}

/**
 * Renders the screen at half progress, with system bars shown.
 */
@Preview(showSystemUi = true)
@Composable
fun Preview() {
    MigrationNotification(
        progress = 0.5f,
    )
}
