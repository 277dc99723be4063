/*
 * Renders a vertical pill of circular zoom buttons, one for each available zoom level in the view
 * model's state, and reports taps back through a callback. Selection is not held here: the
 * highlighted button follows zoomLevelState.selectedZoomLevel, so a tap changes the look only once
 * the caller passes new state. Each button animates its fill and text colors between the selected
 * and unselected palettes.
 */
package app.brisaria.android.presentation.camera.compose

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import app.brisaria.android.common.design.theme.colors.lightColors
import app.brisaria.android.common.design.theme.typography.refTypography
import app.brisaria.android.presentation.camera.viewmodel.CameraScreenViewModel

@Composable
fun CameraZoomSwitch(
    modifier: Modifier = Modifier,
    zoomLevelState: CameraScreenViewModel.ZoomLevelState,
    selectZoomLevel: (CameraScreenViewModel.ZoomLevel) -> Unit
) {
    Column(
        modifier = modifier
            .background(
                color = lightColors.scrim.copy(alpha = 0.68f), shape = RoundedCornerShape(15.dp)
            )
            .padding(1.dp)
            .wrapContentSize(),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Buttons appear in the order of availableZoomLevels. A level is highlighted when it
        // equals selectedZoomLevel, so if none match, no button is highlighted. An empty list
        // leaves only the padded background.
        zoomLevelState.availableZoomLevels.forEach { zoomLevel ->
            SwitchButton(
                text = zoomLevel.name,
                isSelected = zoomLevelState.selectedZoomLevel == zoomLevel,
                onClick = { selectZoomLevel(zoomLevel) })
        }
    }
}


@Composable
private fun SwitchButton(
    modifier: Modifier = Modifier,
    text: String,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    // Both colors animate from their previous values when isSelected flips, so a new selection
    // fades in rather than jumping.
    val backgroundColor by animateColorAsState(
        targetValue = if (isSelected) lightColors.surface else Color.Transparent, label = "color"
    )
    val textColor by animateColorAsState(
        targetValue = if (isSelected) lightColors.onSurface else lightColors.inverseOnSurface,
        label = "color"
    )

    // Clipping to CircleShape before clickable keeps the touch ripple inside the 28 dp circle
    // instead of its square bounds.
    Box(
        modifier = modifier
            .size(28.dp)
            .background(
                color = backgroundColor,
                shape = CircleShape
            )
            .clip(CircleShape)
            .clickable(onClick = { onClick() }),
    ) {
        Text(
            text = text,
            modifier = Modifier.align(Alignment.Center),
            color = textColor,
            style = refTypography.bodySmallBold
        )
    }
}
