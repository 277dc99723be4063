/*
 * Draws a full-size overlay that dims what lies behind it and centres an icon, a bold title and a
 * message in one column. The column's background comes from the active theme's scrim colour, while
 * both texts use fixed colours from lightColors, so they do not follow the current theme. Each of
 * the four modifier parameters is attached after the built-in styling of its own element, so
 * callers can add behaviour but not undo the defaults set before it.
 */
package app.brisaria.android.common.design.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import app.brisaria.android.common.design.theme.colors.lightColors
import app.brisaria.android.common.design.theme.typography.refTypography
import app.brisaria.android.common.design.theme.zindex.brisariaDrawingOrder
import app.brisaria.android.presentation.common.compose.swallowClick

/**
 * Despite its name, modifier styles only the icon, and contentModifier styles the outer column.
 * Passing null for imageContentDescription gives the icon no accessibility description.
 */
@Composable
fun OverlayInfo(
    modifier: Modifier = Modifier,
    titleModifier: Modifier = Modifier,
    descriptionModifier: Modifier = Modifier,
    contentModifier: Modifier = Modifier,
    @DrawableRes icon: Int,
    title: String,
    message: String,
    imageContentDescription: String? = "Info image"
) {
    // The scrim is applied before contentModifier, so callers add to it but cannot remove it.
    // The 0.6 alpha leaves content behind partly visible. zIndex lifts the overlay above sibling
    // content.
    Column(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.6f))
            .then(contentModifier)
            .fillMaxSize()
            .zIndex(brisariaDrawingOrder.overlay)
            .swallowClick(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The fixed 49.dp size comes before modifier, so a later size modifier cannot change
        // it.
        Image(
            painter = painterResource(id = icon),
            contentDescription = imageContentDescription,
            modifier = Modifier
                .wrapContentSize()
                .size(49.dp)
                .then(modifier),
            contentScale = ContentScale.Fit
        )
        // The title is at most 320.dp wide and centred. Because titleModifier comes after widthIn,
        // a width modifier from the caller can narrow the title but cannot widen it past 320.dp.
        Text(
            text = title,
            modifier = Modifier
                .wrapContentHeight()
                .widthIn(max = 320.dp)
                .then(titleModifier),
            color = lightColors.onPrimary,
            textAlign = TextAlign.Center,
            style = refTypography.titleLargeBold
        )

        // The message follows the title's width cap and centring but uses the body text style.
        Text(
            text = message,
            modifier = Modifier
                .wrapContentHeight()
                .widthIn(max = 320.dp)
                .wrapContentHeight()
                .then(descriptionModifier),
            color = lightColors.onPrimary,
            textAlign = TextAlign.Center,
            style = refTypography.bodyLargeRegular
        )
    }
}
