/*
 * Renders a Material 3 button whose look comes entirely from a visual-type value, which is
 * resolved once into an implementation object supplying the modifier, shape, colours, border,
 * padding and label style. The caller controls enabling, loading and the click handler. While
 * loading, the label is replaced by a small progress indicator in the content colour. A preview
 * stacks one button for each of nine types.
 */
package app.brisaria.android.common.design.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing

@Composable
fun BrisariaButton(
    type: BrisariaButtonVisualType,
    modifier: Modifier = Modifier,
    text: String,
    isEnabled: Boolean = true,
    isLoading: Boolean = false,
    onClick: () -> Unit,
) {
    // Every styling value used below is read from this single object, so the function itself has
    // no per-type branching.
    val buttonVisualType: BrisariaButtonVisualTypeImpl = type.getVisualType

    // The caller's modifier comes first, so outer settings such as the preview's padding wrap the
    // type's own modifier. The clip uses the same shape that is passed to Button, so the clipped
    // area matches the drawn outline.
    val finalModifier = modifier
        .then(buttonVisualType.modifier)
        .clip(buttonVisualType.shape)

    // The lambda is rebuilt only when isLoading or onClick changes, so Button keeps receiving the
    // same instance across other recompositions. `isEnabled` is passed through unchanged, so a
    // loading button keeps its enabled colours while ignoring clicks.
    Button(modifier = finalModifier,
        onClick = remember(isLoading, onClick) {
            {
                // Clicks are ignored while the loading indicator is shown
                if (!isLoading) onClick()
            }
        },
        enabled = isEnabled,
        shape = buttonVisualType.shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = buttonVisualType.containerColor,
            contentColor = buttonVisualType.contentColor,
            disabledContainerColor = buttonVisualType.disabledContainerColor,
        ),
        border = buttonVisualType.border,
        contentPadding = buttonVisualType.paddingValues,
    ) {
        // Button's content lambda runs in a row scope, which is what makes the vertical align
        // modifier below available. While loading, the label text is not composed at all.
        if (isLoading) {
            val loadingModifier = Modifier.align(Alignment.CenterVertically)
            // The stroke is half the default circular width, drawn at 18 dp. Using the content
            // colour keeps the indicator in the same colour the label would have.
            BrisariaCircularProgressIndicator(
                modifier = loadingModifier,
                color = buttonVisualType.contentColor,
                strokeWidth = ProgressIndicatorDefaults.CircularStrokeWidth / 2,
                size = 18.dp,
            )
        } else {
            // No maxLines is passed, so a long label can wrap onto extra lines rather than being
            // cut off.
            Text(
                text = text,
                minLines = 1,
                style = buttonVisualType.labelTextStyle
            )
        }
    }
}

@Composable
@Preview(showSystemUi = true)
fun PreviewBrisariaButton() {
    // Each button keeps the defaults isEnabled = true and isLoading = false, so the preview shows
    // only the idle, enabled state of each type.
    Column {
        BrisariaButton(
            type = BrisariaButtonVisualType.FILL_PRIMARY_LARGE_FIXED,
            modifier = Modifier.padding(brisariaSpacing.small),
            text = "Login",
            onClick = {}
        )
        BrisariaButton(
            type = BrisariaButtonVisualType.FILL_PRIMARY_MEDIUM_FIXED,
            modifier = Modifier.padding(brisariaSpacing.small),
            text = "Login",
            onClick = {}
        )
        BrisariaButton(
            type = BrisariaButtonVisualType.FILL_PRIMARY_SMALL_FIXED,
            modifier = Modifier.padding(brisariaSpacing.small),
            text = "Login",
            onClick = {}
        )
        BrisariaButton(
            type = BrisariaButtonVisualType.FILL_ATTENTION_LARGE_FIXED,
            modifier = Modifier.padding(brisariaSpacing.small),
            text = "Login",
            onClick = {}
        )
        BrisariaButton(
            type = BrisariaButtonVisualType.BORDER_PRIMARY_LARGE_FIXED,
            modifier = Modifier.padding(brisariaSpacing.small),
            text = "Login",
            onClick = {}
        )
        BrisariaButton(
            type = BrisariaButtonVisualType.TEXT_PRIMARY_LARGE_FIXED,
            modifier = Modifier.padding(brisariaSpacing.small),
            text = "Login",
            onClick = {}
        )
        BrisariaButton(
            type = BrisariaButtonVisualType.FILL_PRIMARY_LARGE_FLEXIBLE,
            modifier = Modifier.padding(brisariaSpacing.small),
            text = "Login",
            onClick = {}
        )
        BrisariaButton(
            type = BrisariaButtonVisualType.FILL_PRIMARY_MEDIUM_FLEXIBLE,
            modifier = Modifier.padding(brisariaSpacing.small),
            text = "Login",
            onClick = {}
        )
        BrisariaButton(
            type = BrisariaButtonVisualType.FILL_PRIMARY_SMALL_FLEXIBLE,
            modifier = Modifier.padding(brisariaSpacing.small),
            text = "Login",
            onClick = {}
        )
    }
}
