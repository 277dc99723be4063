package app.brisaria.android.common.design.components

import androidx.compose.animation.animateColor
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.brisaria.android.common.design.theme.colors.glimmer1
import app.brisaria.android.common.design.theme.colors.glimmer2
import app.brisaria.android.common.design.theme.shapes.brisariaShapes

/**
 * An indeterminate spinner [size] wide, drawn in [color] with a ring [strokeWidth] thick. The
 * default size is the Material one.
 */
@Composable
fun BrisariaCircularProgressIndicator(
    modifier: Modifier = Modifier,
    color: Color = ProgressIndicatorDefaults.circularColor,
    strokeWidth: Dp = ProgressIndicatorDefaults.CircularStrokeWidth,
    size: Dp = 40.dp,
) {
    CircularProgressIndicator(modifier = modifier.size(size), color = color, strokeWidth = strokeWidth)
}

/**
 * A glimmering circle [size] wide that stands in for a picture still loading, such as an avatar.
 */
@Composable
fun BrisariaLoadingCircle(size: Dp) {
    Box(
        Modifier
            .size(size)
            .clip(brisariaShapes.circleShape)
            .background(glimmerColor())
    )
}

/**
 * A glimmering bar that stands in for a line of text or a block still loading. Without a width it
 * fills the row.
 */
@Composable
fun BrisariaLoadingRectangle(
    modifier: Modifier = Modifier,
    height: Dp = 16.dp,
    width: Dp? = null,
    cornerRadius: Dp = 4.dp,
) {
    Box(
        modifier
            .height(height)
            .then(if (width != null) Modifier.width(width) else Modifier.fillMaxWidth())
            .clip(RoundedCornerShape(cornerRadius))
            .background(glimmerColor())
    )
}

/**
 * Goes from glimmer1 to glimmer2 and back, a second each way, for as long as it is composed.
 */
@Composable
private fun glimmerColor(): Color =
    rememberInfiniteTransition("glimmer").animateColor(
        initialValue = MaterialTheme.colorScheme.glimmer1,
        targetValue = MaterialTheme.colorScheme.glimmer2,
        animationSpec = infiniteRepeatable(tween(durationMillis = 1000), RepeatMode.Reverse),
        label = "glimmer",
    ).value
