/*
 * Shows a modal card of map data attributions whenever the view model's uiState reports isShown,
 * and composes nothing otherwise. State is collected with lifecycle awareness, and each change
 * recomposes the dialog or drops it. The card holds a title, three underlined texts that each open
 * an external page through the host activity, and a full-width confirm button. Back presses,
 * outside taps and the button all call the view model's hide(), so the dialog stays up only as
 * long as uiState keeps isShown true.
 */
package app.brisaria.android.presentation.dialog.mapattribution

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.DefaultShadowColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.brisaria.android.common.design.components.BrisariaButton
import app.brisaria.android.common.design.components.BrisariaButtonVisualType
import app.brisaria.android.common.design.theme.elevation.brisariaElevation
import app.brisaria.android.common.design.theme.shapes.brisariaShapes
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography
import app.brisaria.android.common.device.phone.openUrl
import app.brisaria.android.presentation.findActivity
import com.brisaria.app.R

/**
 * Caps the card width on wide screens. On narrow screens the parent Box's horizontal padding wins
 * instead, so the card is the screen width minus twice the medium spacing.
 */
private val dialogMaxWidth = 400.dp

@Composable
fun MapAttributionDialog(mapAttributionViewModel: MapAttributionDialogViewModel) {
    // The delegated read means any new uiState emission recomposes this function. Collection also
    // pauses while the lifecycle is below its active state.
    val uiState by mapAttributionViewModel.uiState.collectAsStateWithLifecycle()

    // Returning early leaves no Dialog in the composition, which is how the window gets removed
    // once isShown turns false.
    if (!uiState.isShown) return

    // Resolved outside the Dialog content and used as the remember key for the link click lambdas,
    // so those lambdas are rebuilt only when the activity changes.
    val activity = LocalContext.current.findActivity()
    // Turning off the platform default width lets the full-size Box below define the layout. The
    // dismiss lambda is remembered per view model so it keeps a stable identity across
    // recompositions.
    Dialog(
        onDismissRequest = remember(mapAttributionViewModel) {
            { mapAttributionViewModel.hide() }
        },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Darken the area behind the dialog
        val dialogWindowProvider = LocalView.current.parent as? DialogWindowProvider
        // The safe cast yields null if the view's parent is not a DialogWindowProvider. In that
        // case the dim amount is simply left as it was. The value is on a 0 to 1 scale, where 1 is
        // fully dark.
        dialogWindowProvider?.window?.setDimAmount(0.6f)

        // Fills the dialog window and centers the card inside it, keeping a medium margin on the
        // left and right.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = brisariaSpacing.medium),
            contentAlignment = Alignment.Center,
        ) {
            // Modifier order matters here. The shadow clips to the small shape before the
            // background is drawn, so the colour follows the rounded corners. Padding comes after
            // the background, so the inset area is still painted; reversing them would leave the
            // padding unpainted.
            Column(
                modifier = Modifier
                    .wrapContentSize()
                    .widthIn(max = dialogMaxWidth)
                    .shadow(
                        elevation = brisariaElevation.dialog,
                        shape = brisariaShapes.small,
                        clip = true,
                        ambientColor = DefaultShadowColor,
                    )
                    .background(MaterialTheme.colorScheme.surfaceContainerHighest)
                    .padding(
                        horizontal = brisariaSpacing.small,
                        vertical = brisariaSpacing.medium,
                    )
                    .wrapContentHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The XS side padding matches the link column below, so the title and links share
                // the same left edge.
                Text(
                    text = stringResource(R.string.map_attribution_dialog_title),
                    modifier = Modifier.padding(
                        start = brisariaSpacing.XS,
                        end = brisariaSpacing.XS,
                    ),
                    color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Start,
                    style = refTypography.headlineSmall,
                )
                // Top padding separates the links from the title, and spacedBy adds equal small
                // gaps between the links.
                Column(
                    modifier = Modifier.padding(
                        start = brisariaSpacing.XS,
                        top = brisariaSpacing.small,
                        end = brisariaSpacing.XS,
                    ),
                    verticalArrangement = Arrangement.spacedBy(brisariaSpacing.small),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The whole Text is the tap target. The click opens the external page through
                    // the activity's openUrl extension.
                    Text(
                        text = stringResource(R.string.map_attribution_dialog_attribution_terms),
                        modifier = Modifier.clickable(
                            onClick = remember(activity) {
                                { activity.openUrl("https://www.facebook.com/maps/attribution_terms") }
                            },
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Start,
                        style = refTypography.bodyMidRegular.copy(
                            textDecoration = TextDecoration.Underline,
                        ),
                    )
                    // Same link pattern as above; only the string resource and destination differ.
                    Text(
                        text = stringResource(R.string.map_attribution_dialog_copyright),
                        modifier = Modifier.clickable(
                            onClick = remember(activity) {
                                { activity.openUrl("https://www.openstreetmap.org/copyright") }
                            },
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Start,
                        style = refTypography.bodyMidRegular.copy(
                            textDecoration = TextDecoration.Underline,
                        ),
                    )
                    Text(
                        text = stringResource(R.string.map_attribution_esri),
                        modifier = Modifier.clickable(
                            onClick = remember(activity) {
                                { activity.openUrl("https://www.esri.com/en-us/privacy/overview") }
                            },
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Start,
                        style = refTypography.bodyMidRegular.copy(
                            textDecoration = TextDecoration.Underline,
                        ),
                    )
                }
                // Calls the same hide() as onDismissRequest, so the button, back and an outside
                // tap all close the dialog the same way.
                BrisariaButton(
                    type = BrisariaButtonVisualType.FILL_PRIMARY_MEDIUM_FIXED,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = brisariaSpacing.medium),
                    text = stringResource(R.string.ok),
                    onClick = remember(mapAttributionViewModel) { { mapAttributionViewModel.hide() } },
                )
            }
        }

    }
}
