/*
 * Renders a full-screen form for reporting an image as a Compose dialog. It is driven entirely by
 * a ReportImageDialogUiState and the callbacks the caller passes in, and it keeps no state of its
 * own except scroll position. The caller owns every change. Reason picks, feedback edits, submit
 * and dismiss are all passed out, and the dialog only reflects the uiState that comes back. While
 * shown, it logs a screen view, lays out a toolbar, a reason dropdown, a feedback field and two
 * buttons, and draws a progress indicator over the form while loading.
 */
package app.brisaria.android.presentation.explore.reportimage

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.analytics.ScreenName
import app.brisaria.android.common.design.components.BrisariaButton
import app.brisaria.android.common.design.components.BrisariaButtonVisualType
import app.brisaria.android.common.design.components.BrisariaCircularProgressIndicator
import app.brisaria.android.common.design.components.BrisariaDropDownSelector
import app.brisaria.android.common.design.components.BrisariaDropDownSelectorItem
import app.brisaria.android.common.design.components.toolbar.BrisariaToolbar
import app.brisaria.android.common.design.components.toolbar.BrisariaToolbarBackButtonType
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography
import app.brisaria.android.presentation.explore.reportimage.ReportImageDialogViewModel.ReportImageDialogUiState
import app.brisaria.android.presentation.explore.reportimage.ReportImageDialogViewModel.ReportImageReason
import app.brisaria.android.presentation.findActivity
import com.brisaria.app.R

@Composable
fun ReportImageDialog(
    uiState: ReportImageDialogUiState,
    onReasonSelected: (ReportImageReason) -> Unit,
    onFeedbackChanged: (String) -> Unit,
    onSubmit: () -> Unit,
    onDismiss: () -> Unit
) {
    // Returning early keeps the Dialog and the LaunchedEffect below out of composition. Hiding the
    // dialog therefore removes its window, and showing it again runs the analytics effect again.
    if(!uiState.isShown) {
        return
    }

    // The Activity is taken from the composition's Context before the effect starts, so the
    // effect's lambda captures it.
    val activity = LocalContext.current.findActivity()
    // Because the effect is keyed on Unit, it runs once each time the dialog enters composition.
    // It does not run again on recompositions caused by state changes such as typing feedback.
    LaunchedEffect(Unit) {
        AnalyticsManager.analytics.trackScreenView(activity, ScreenName.REPORT_IMAGE)
    }
    // Turning off the platform default width lets the content span the whole window, which the
    // fillMaxSize column below depends on.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        ),
    ) {
        // Remove the dim behind the dialog window.
        val dialogWindowProvider = LocalView.current.parent as DialogWindowProvider
        // Content of a Compose Dialog sits under a view that implements DialogWindowProvider,
        // which gives access to the window. A dim amount of 0f shows no shade, and the column's
        // opaque surface background covers whatever is behind.
        dialogWindowProvider.window.setDimAmount(0f)
        Box(
            contentAlignment = Alignment.Center
        ) {
            // The column is sized to the window first, and the scroll modifier then lets its
            // content scroll inside that size, so the buttons stay reachable on short screens.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.surface)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                BrisariaToolbar(
                    title = stringResource(R.string.report_image_title),
                    backButtonType = BrisariaToolbarBackButtonType.CROSS,
                    onBackClick = {
                        onDismiss()
                    }
                )
                // Each reason is wrapped in an item with its localized title. The selection
                // callback unwraps the value back to a ReportImageReason before handing it to the
                // caller.
                BrisariaDropDownSelector(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = brisariaSpacing.small,
                            end = brisariaSpacing.small,
                            top = brisariaSpacing.XL,
                            bottom = brisariaSpacing.medium,
                        ),
                    label = stringResource(R.string.report_image_resaon_selector_placeholder),
                    selectedOption = uiState.selectedReason?.let {
                        // A null selectedReason passes null, so nothing is selected. Otherwise the
                        // selected item is built the same way as each option, with the same title
                        // and value.
                        BrisariaDropDownSelectorItem(
                            title = stringResource(it.displayStringId),
                            value = it
                        )
                    },
                    options = uiState.reasons.map { reason ->
                        BrisariaDropDownSelectorItem(
                            title = stringResource(reason.displayStringId),
                            value = reason
                        )
                    },
                    onOptionSelected = { item ->
                        onReasonSelected(item.value)
                    }
                )
                // Feedback is nullable in the state, and null is shown as an empty field. Each
                // keystroke goes out through onFeedbackChanged. New text appears only after the
                // caller puts it back into uiState.feedback.
                OutlinedTextField(
                    modifier = Modifier
                        .height(154.dp)
                        .fillMaxWidth()
                        .padding(
                            horizontal = brisariaSpacing.small
                        ),
                    value = uiState.feedback ?: "",
                    onValueChange = { feedback ->
                        onFeedbackChanged(feedback)
                    },
                    textStyle = refTypography.bodyLargeRegular,
                    label = { Text(stringResource(R.string.report_image_feedback_label)) },
                    placeholder = { Text(stringResource(R.string.report_image_feedback_placeholder)) },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = MaterialTheme.colorScheme.primary
                    )
                )
                Spacer(modifier = Modifier.weight(1f))
                // Submit needs both conditions. For example, isSubmitEnabled true with isLoading
                // true leaves the button disabled, so a second submit cannot start while one is in
                // progress.
                BrisariaButton(
                    modifier = Modifier.padding(
                        start = brisariaSpacing.small,
                        end = brisariaSpacing.small,
                        bottom = brisariaSpacing.preSmall
                    ),
                    type = BrisariaButtonVisualType.FILL_PRIMARY_LARGE_FIXED,
                    text = stringResource(R.string.submit),
                    isEnabled = uiState.isSubmitEnabled && !uiState.isLoading,
                    onClick = onSubmit,
                )
                // Cancel calls the same onDismiss as the toolbar cross and as the dialog's own
                // dismiss request, such as a back press.
                BrisariaButton(
                    modifier = Modifier.padding(
                        start = brisariaSpacing.small,
                        end = brisariaSpacing.small,
                        bottom = brisariaSpacing.small
                    ),
                    type = BrisariaButtonVisualType.BORDER_PRIMARY_LARGE_FIXED,
                    text = stringResource(R.string.cancel),
                    onClick = onDismiss,
                )
            }
        }
        // The indicator is emitted after the Box, so it draws over the form rather than replacing
        // it. While loading, only submit is disabled, and the other inputs stay usable.
        if (uiState.isLoading) {
            BrisariaCircularProgressIndicator(
                modifier = Modifier,
                color = ProgressIndicatorDefaults.circularColor,
                strokeWidth = ProgressIndicatorDefaults.CircularStrokeWidth
            )
        }
    }
}
