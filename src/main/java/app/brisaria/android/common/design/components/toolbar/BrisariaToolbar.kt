/*
 * Draws a fixed-height top bar with an optional leading dismiss icon, a centered title with
 * optional subtitle, and caller-supplied trailing actions. The outer Box places its three children
 * independently by alignment (start, center, end), so they are not measured against one another.
 * The separator line is a drawBehind modifier added to the Box only when requested.
 */
package app.brisaria.android.common.design.components.toolbar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.brisaria.android.common.design.theme.typography.refTypography
import com.brisaria.app.R

/**
 * Applied last in the Box modifier chain, so a height already set in the caller's modifier
 * constrains first and this value is then fitted within it.
 */
val toolbarHeight = 64.dp

@Composable
fun BrisariaToolbar(
    modifier: Modifier = Modifier,
    title: String,
    subtitle: String? = null,
    backgroundColor: Color = MaterialTheme.colorScheme.surface,
    contentColor: Color = MaterialTheme.colorScheme.onSurface,
    addHeaderSeparationLine: Boolean = false,
    actions: @Composable (RowScope.() -> Unit) = { /* No Actions by default*/ },
    backButtonType: BrisariaToolbarBackButtonType? = BrisariaToolbarBackButtonType.BACK_ARROW,
    onBackClick: () -> Unit
) {

    // Read here because the drawBehind lambda runs in a draw scope, where the composable
    // MaterialTheme lookup is not available.
    val defaultColor = MaterialTheme.colorScheme.outlineVariant

    // Separator line drawn along the bottom edge of the toolbar
    var headerModifier = Modifier.then(
        if (addHeaderSeparationLine) {
            Modifier
                .drawBehind {
                    // Converted with the draw scope's density, e.g. 3 px at density 3.
                    val borderSize = 1.dp.toPx()
                    // The stroke is centered on y = size.height, so half of its width falls below
                    // the box's measured bottom edge.
                    drawLine(
                        color = defaultColor,
                        start = Offset(0f, size.height),
                        end = Offset(size.width, size.height),
                        strokeWidth = borderSize
                    )
                }
        } else {
            Modifier
        }
    )

    // Background comes before the caller's modifier, so padding passed in insets the content while
    // the color still fills the whole box.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(backgroundColor)
            .then(modifier)
            .then(headerModifier)
            .height(toolbarHeight)
    ) {
        // A null backButtonType is not NONE, so it still shows a button and falls through to the
        // back arrow.
        if (backButtonType != BrisariaToolbarBackButtonType.NONE) {
            // onBackClick is only called from this button, so with NONE it is never invoked here.
            IconButton(
                onClick = onBackClick,
                modifier = Modifier
                    .align(Alignment.CenterStart),
                content = {
                    Icon(
                        painter = painterResource(id = when(backButtonType) {
                            // DOWN and CROSS pick their own drawables; every other value,
                            // including null and BACK_ARROW, uses the back arrow.
                            BrisariaToolbarBackButtonType.DOWN -> R.drawable.camera_chevron_down
                            BrisariaToolbarBackButtonType.CROSS -> R.drawable.ic_cross_black
                            else ->  R.drawable.ic_arrow_back
                        }),
                        contentDescription = "Dismiss screen",
                        modifier = Modifier.size(24.dp),
                        tint = contentColor
                    )
                }
            )
        }
        // Centered on the whole Box width, not on the space left between the back button and the
        // actions.
        Column(
            modifier = Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(
                text = title,
                color = contentColor,
                style = refTypography.titleLargeMedium,
            )
            // With no subtitle the column holds one child, so the 2 dp spacing adds nothing.
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = contentColor,
                    style = refTypography.bodySmall,
                )
            }
        }
        // Filling the height lets CenterVertically center actions within the full toolbar height,
        // and End packs them against the right edge.
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .align(Alignment.CenterEnd),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
            content = { actions() }
        )
    }

}
