/*
 * Shows caller content in a Material 3 modal bottom sheet styled for the app. The sheet's own
 * container is transparent, has no drag handle and gets zero window insets, so the inner Box draws
 * the visible surface. The caller owns the SheetState and the dismiss callback. A preview renders
 * the layout expanded with empty content.
 */
package app.brisaria.android.common.design.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.tooling.preview.Preview

import app.brisaria.android.common.design.theme.spacing.brisariaSpacing

@Composable
fun BrisariaBottomSheetLayout(
    sheetState: SheetState,
    onDismiss: () -> Unit = {},
    content: @Composable (() -> Unit) -> Unit,
) {
    // With the container transparent and insets zeroed, the Box below supplies the visible surface
    // and handles the system-bar spacing.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color.Transparent,
        scrimColor = MaterialTheme.colorScheme.scrim.copy(0.6f),
        dragHandle = null,
        contentWindowInsets = {
            WindowInsets(0, 0, 0, 0)
        },
    ) {
        // Modifier order matters: status-bar padding comes before clip and background, so the top
        // inset stays transparent over the scrim. Navigation-bar padding comes after the
        // background, so the surface color extends under the navigation bar while the content
        // stays inset.
        Box(
            modifier =
                Modifier
                    .statusBarsPadding()
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .clip(
                        RoundedCornerShape(
                            topStart = brisariaSpacing.small,
                            topEnd = brisariaSpacing.small,
                        ),
                    ).background(MaterialTheme.colorScheme.surfaceContainerHighest)
                    .navigationBarsPadding(),
            contentAlignment = Alignment.TopStart,
        ) {
            content {
            }
        }
    }
}

@Preview(showSystemUi = true)
@Composable
fun previewBrisariaBottomSheetLayout() {
    // SheetState takes a Density, read here from the composition.
    val density = LocalDensity.current
    // An Expanded initial value makes the preview show the sheet open.
    BrisariaBottomSheetLayout(
        sheetState =
            SheetState(
                skipPartiallyExpanded = false,
                density = density,
                initialValue = SheetValue.Expanded,
            ),
        content = {},
    )
}
