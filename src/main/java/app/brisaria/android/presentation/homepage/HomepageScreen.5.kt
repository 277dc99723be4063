package app.brisaria.android.presentation.homepage

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import app.brisaria.android.common.design.theme.colors.onSecondaryFixed
import app.brisaria.android.common.design.theme.colors.surfaceContainerOpacity
import app.brisaria.android.common.design.theme.shapes.brisariaShapes
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography
import com.brisaria.app.R

// Welcome card for returning users: a title, a description, a learn-more link
// and a close button.
@Composable
fun OldUserWelcomeCard(
    modifier: Modifier = Modifier,
    onLearnAboutClicked: () -> Unit,
    onCloseWelcomeClicked: () -> Unit,
) {
    // clip comes before background so the fill follows the rounded shape. Padding comes last so it
    // insets the content rather than the background. Top alignment keeps the close button level
    // with the title.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(brisariaShapes.medium)
            .background(MaterialTheme.colorScheme.surfaceContainerOpacity)
            .padding(vertical = brisariaSpacing.preSmall, horizontal = brisariaSpacing.small),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) gives the text the width left over after the fixed 40dp close button, so long
        // strings wrap instead of pushing the button out of the card.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(brisariaSpacing.xS),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(id = R.string.welcome_card_old_user_title),
                color = MaterialTheme.colorScheme.onSecondaryFixed,
                style = refTypography.bodyLargeBold,
            )
            Text(
                text = stringResource(id = R.string.welcome_card_old_user_description),
                color = MaterialTheme.colorScheme.onSecondaryFixed,
                style = refTypography.bodyMidRegular,
            )
            Text(
                text = stringResource(id = R.string.welcome_card_old_user_more_info_link),
                modifier = remember { Modifier.clickable { onLearnAboutClicked() } },
                color = MaterialTheme.colorScheme.onSecondaryFixed,
                textDecoration = TextDecoration.Underline,
                style = refTypography.bodyMidBold,
            )
        }
        // Modifier order matters here. Size and clickable come first, so the whole 40dp box is the
        // touch target. The 22dp start and bottom padding then shrink the drawn circle to 18dp (40
        // - 22) in the top-end corner. The inner 2dp padding leaves a 14dp icon inside that
        // circle.
        Image(
            imageVector = ImageVector.vectorResource(id = R.drawable.ic_cross_black),
            contentDescription = "Close the Brisaria redesign info card",
            modifier = Modifier
                .size(40.dp)
                .clickable { onCloseWelcomeClicked() }
                .padding(start = 22.dp, bottom = 22.dp)
                .clip(brisariaShapes.circleShape)
                .background(color = MaterialTheme.colorScheme.surfaceVariant)
                .padding(2.dp),
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(MaterialTheme.colorScheme.onSurface),
        )
    }
}
