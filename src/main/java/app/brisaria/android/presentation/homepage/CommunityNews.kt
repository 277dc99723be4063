/*
 * Renders a home-page section of community news: a header row with a title and a clickable "View
 * all" link, then one card for each item in the given list. CommunityNews holds no state of its
 * own. It passes each CommunityNewsCardItem and the card callback down to CommunityNewsCard, which
 * reports a tap back with the item that was tapped, so the caller decides what happens next. Each
 * card shows a cropped banner when one exists, an avatar, the formatted publish date, and the
 * title and body text, leaving out whichever nullable fields are null.
 */
package app.brisaria.android.presentation.homepage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import app.brisaria.android.common.design.theme.shapes.brisariaShapes
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography
import app.brisaria.android.presentation.common.compose.RemoteImage
import app.brisaria.android.presentation.formatDate

import com.brisaria.app.R

/**
 * Cards are laid out with forEach inside a plain Column, so all items are composed at once, in
 * list order, with no lazy recycling. An empty list leaves only the header row.
 */
@Composable
fun CommunityNews(
    modifier: Modifier = Modifier,
    communityNews: List<CommunityNewsCardItem>,
    onViewAllClick: () -> Unit,
    onCardClick: (CommunityNewsCardItem) -> Unit,
) {
    Column(modifier = modifier) {
        Row(
            modifier = Modifier
                .padding(bottom = brisariaSpacing.medium),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                "Community news",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = refTypography.titleLargeMedium,
            )
            // The weighted spacer takes all leftover width in the header row, which pushes the
            // "View all" link to the trailing edge.
            Spacer(Modifier.weight(1f))
            // Only this inner row is clickable, so the tap target covers the label and arrow icon
            // but not the section title.
            Row(
                modifier = Modifier.clickable(
                    onClick = { onViewAllClick() },
                ),
                horizontalArrangement = Arrangement
                    .spacedBy(
                        space = brisariaSpacing.xxs,
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "View all",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = refTypography.bodyMidMedium,
                )
                Icon(
                    painter = painterResource(R.drawable.ic_arrow_diagonal_left_up),
                    contentDescription = "View all",
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.onSurface,
                )
            }
        }
        // Every card gets small bottom padding, including the last one, so the section ends with
        // that gap below its final card.
        communityNews.forEach { item ->
            CommunityNewsCard(
                modifier = Modifier
                    .padding(bottom = brisariaSpacing.small),
                item = item,
                onClick = onCardClick,
            )
        }
    }
}

/**
 * The caller's modifier is applied first, then wrapContentHeight and fillMaxWidth, so the card
 * spans the full width and its height follows its content. A tap calls onClick with this card's
 * own item.
 */
@Composable
fun CommunityNewsCard(
    modifier: Modifier = Modifier,
    item: CommunityNewsCardItem,
    onClick: (CommunityNewsCardItem) -> Unit,
) {
    Card(
        modifier = modifier
            .wrapContentHeight()
            .fillMaxWidth(),
        shape = brisariaShapes.medium,
    ) {
        // Putting clickable on the Column inside the Card makes the whole content area, banner
        // included, the tap target.
        Column(
            modifier = Modifier
                .clickable(
                    onClick = { onClick(item) },
                )
                .background(
                    MaterialTheme.colorScheme.surface,
                ),
        ) {
            // A card whose imageUrl is null skips the banner and starts at the author row, so card
            // heights vary across the list. When a banner exists, it is fixed at 147dp high with
            // Crop, so images of any aspect ratio fill the width and the overflow is cut off.
            if (item.imageUrl != null) {
                RemoteImage(
                    imageUrl = item.imageUrl,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(147.dp),
                    contentScale = ContentScale.Crop,
                    contentDescription = "Image",
                ) {
                }
            }
            Row(
                modifier = Modifier
                    .padding(
                        start = brisariaSpacing.xs,
                        end = brisariaSpacing.small,
                        top = brisariaSpacing.preSmall,
                        bottom = brisariaSpacing.preSmall,
                    )
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement
                    .spacedBy(
                        space = brisariaSpacing
                            .xs,
                    ),
                verticalAlignment = Alignment.Top,
            ) {
                // The avatar is sized to 24dp before it is clipped to a circle. Crop makes
                // non-square sources fill the whole circle.
                RemoteImage(
                    imageUrl = item.avatarUrl,
                    modifier = Modifier
                        .size(24.dp)
                        .clip(brisariaShapes.circleShape),
                    contentScale = ContentScale.Crop,
                    contentDescription = "Avatar",
                ) {
                }
                // This column's end padding adds to the row's own end padding, giving extra margin
                // on the trailing side of the text.
                Column(
                    modifier = Modifier
                        .padding(
                            end = brisariaSpacing.small,
                        )
                        .fillMaxWidth(),
                ) {
                    // The date is drawn in onSurface at half opacity, which sets it apart from the
                    // title and body below it.
                    Text(
                        formatDate(item.publishDate),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                        style = refTypography.labelSmall,
                    )
                    if (item.title != null) {
                        Text(
                            item.title,
                            color = MaterialTheme.colorScheme.primary,
                            style = refTypography.bodyLargeMedium,
                        )
                    }
                    // The top padding applies even when there is no title, so the body text then
                    // sits a small gap below the date.
                    if (item.content != null) {
                        Text(
                            item.content,
                            modifier = Modifier
                                .padding(top = brisariaSpacing.xxs),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = refTypography.bodyMidRegular,
                        )
                    }
                }
            }
        }
    }
}
