/*
 * Builds the body of a dialog that asks the user to rate the app: a thumb image, a title and
 * description, then a filled button and a text button. RateDialogContent reports the user's choice
 * through one callback as a RateFeedback value, RATE for the filled button and NOT_NOW for the
 * text button. DialogPreview repeats the same layout with no-op clicks inside BrisariaTheme, so it
 * renders in the IDE preview without a caller. Any layout change made to one copy must be made to
 * the other by hand, since they share no code.
 */
package app.brisaria.android.presentation.rater

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview

import app.brisaria.android.common.design.components.BrisariaButton
import app.brisaria.android.common.design.components.BrisariaButtonVisualType
import app.brisaria.android.common.design.theme.BrisariaTheme
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.brisariaTypography
import app.brisaria.android.common.design.theme.typography.refTypography

import com.brisaria.app.R

/**
 * Preview-only copy of RateDialogContent's layout; it takes no callback, so its buttons have empty
 * click handlers.
 */
@Preview
@Composable
internal fun DialogPreview() {
    // The preview wraps itself in BrisariaTheme because MaterialTheme.colorScheme and the spacing
    // and typography values read below need a theme to render as in the app.
    BrisariaTheme {
        Column(
            Modifier.fillMaxWidth()
                .wrapContentHeight()
                .padding(brisariaSpacing.medium),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.ic_rater_thumb),
                contentDescription = stringResource(R.string.rate_dialog_label_content_description),
                modifier = Modifier.wrapContentHeight().wrapContentWidth(),
            )
            Spacer(modifier = Modifier.size(brisariaSpacing.XS))
            // The inner Column wraps its content width, so the outer column centres the text block
            // as a whole, while Alignment.Start keeps the title and description left-aligned
            // against each other.
            Column(horizontalAlignment = Alignment.Start) {
                Text(
                    text = stringResource(R.string.rate_dialog_title),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = brisariaTypography.titleLarge,
                )
                Spacer(modifier = Modifier.size(brisariaSpacing.XS))
                Text(
                    text = stringResource(R.string.rate_dialog_description),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = refTypography.bodyLargeRegular,
                )
            }
            Spacer(modifier = Modifier.size(brisariaSpacing.medium))
            BrisariaButton(
                type = BrisariaButtonVisualType.FILL_PRIMARY_LARGE_FIXED,
                text = stringResource(R.string.rate_dialog_to_rate_button),
                onClick = {},
            )
            Spacer(modifier = Modifier.size(brisariaSpacing.XS))
            BrisariaButton(
                type = BrisariaButtonVisualType.TEXT_PRIMARY_LARGE_FIXED,
                text = stringResource(R.string.rate_dialog_rate_ignore_rate_button),
                onClick = {},
            )
        }
    }
}

/**
 * Takes no theme of its own; colours come from whatever MaterialTheme the caller sets up. Each
 * button press calls onClick once with its own RateFeedback value and does nothing else, so
 * closing the dialog and acting on the choice are left to the caller.
 */
@Composable
internal fun RateDialogContent(onClick: (feedback: RateFeedback) -> Unit) {
    Column(
        modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(brisariaSpacing.medium),
            horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The content description lets screen readers announce the image instead of skipping it.
        Image(
            painter = painterResource(R.drawable.ic_rater_thumb),
            contentDescription = stringResource(R.string.rate_dialog_label_content_description),
            modifier = Modifier
                .wrapContentHeight()
                .wrapContentWidth(),
        )
        Spacer(modifier = Modifier.size(brisariaSpacing.XS))
        // Same grouping as in the preview: the text block is centred as a unit, and its lines are
        // start-aligned within it.
        Column(horizontalAlignment = Alignment.Start) {
            Text(
                text = stringResource(R.string.rate_dialog_title),
                color = MaterialTheme.colorScheme.onSurface,
                style = brisariaTypography.titleLarge,
            )
            Spacer(modifier = Modifier.size(brisariaSpacing.XS))
            Text(
                text = stringResource(R.string.rate_dialog_description),
                color = MaterialTheme.colorScheme.onSurface,
                style = refTypography.bodyLargeRegular,
            )
        }
        // The medium gap separates the text block from the buttons, and the XS gaps below keep the
        // two buttons visually paired.
        Spacer(modifier = Modifier.size(brisariaSpacing.medium))
        // Wrapping the lambda in remember(onClick) gives BrisariaButton the same instance across
        // recompositions, so it can skip redrawing. Keying on onClick rebuilds it when the caller
        // passes a new callback, so the button never calls a stale one.
        BrisariaButton(
            type = BrisariaButtonVisualType.FILL_PRIMARY_LARGE_FIXED,
            text = stringResource(R.string.rate_dialog_to_rate_button),
            onClick = remember(onClick) { { onClick.invoke(RateFeedback.RATE) } },
        )
        Spacer(modifier = Modifier.size(brisariaSpacing.XS))
        // The text-style button is the lower-emphasis choice and reports NOT_NOW, so the caller
        // can tell postponing apart from agreeing to rate.
        BrisariaButton(
            type = BrisariaButtonVisualType.TEXT_PRIMARY_LARGE_FIXED,
            text = stringResource(R.string.rate_dialog_rate_ignore_rate_button),
            onClick = remember(onClick) { { onClick.invoke(RateFeedback.NOT_NOW) } },
        )
    }
}
