/*
 * Renders an email-edit bottom sheet and its dialogs from the view model's UI state. Every state
 * field is read from a single collected state object, and every user action goes back to a view
 * model method. Flags in that state decide which dialogs appear. The sheet and its effects exist
 * only while the state marks it as shown, and the view model is expected to update the flags that
 * each callback affects.
 */
package app.brisaria.android.presentation.profile.edit.email

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.brisaria.android.common.design.components.BrisariaBaseDialog
import app.brisaria.android.common.design.components.BrisariaBottomSheetLayout
import app.brisaria.android.common.design.components.BrisariaButton
import app.brisaria.android.common.design.components.BrisariaButtonVisualType
import app.brisaria.android.common.design.components.inputfields.BrisariaInputField
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography
import app.brisaria.android.presentation.authentication.registration.RegistrationViewModel

import com.brisaria.app.R


@Composable
fun EditEmailBottomSheet(
    onShowSnackBar: (message: String) -> Unit,
    editEmailViewModel: EditEmailViewModel,
) {
    // Collection runs only while the lifecycle is at least STARTED, and each new state recomposes
    // this function.
    val uiState by editEmailViewModel.uiState.collectAsStateWithLifecycle()
    // With partial expansion skipped, the sheet has only the hidden and fully expanded states.
    val bottomSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // remember keeps one FocusRequester across recompositions, so the effect below focuses the
    // same field that the focusRequester modifier is bound to.
    val inputFocusRequest = remember { FocusRequester() }

    // No internet error dialog
    if (uiState.isNoInternetErrorDialog) {
        // The OK button and an outside dismiss both call the same view model method, so the dialog
        // stays up until that method changes the flag.
        BrisariaBaseDialog(
            title = stringResource(id = R.string.edit_profile_error_dialog_title),
            message = stringResource(id = R.string.make_sure_you_have_a_data_connection),
            positiveButtonText = stringResource(id = R.string.ok),
            onPositiveButtonClicked = editEmailViewModel::hideNoInternetErrorDialog,
            onDismissRequest = editEmailViewModel::hideNoInternetErrorDialog,
        )
    }

    // Open email dialog
    if (uiState.isOpenEmailDialog) {
        // This dialog and the one above sit outside the isShown check, so they can appear while
        // the sheet itself is hidden.
        BrisariaBaseDialog(
            title = stringResource(id = R.string.edit_profile_update_email_dialog_title),
            message =
                stringResource(
                    id = R.string.edit_profile_update_email_dialog_description,
                    uiState.email,
                ),
            positiveButtonText =
                stringResource(
                    id = R.string.edit_profile_update_email_dialog_positive_button,
                ),
            negativeButtonText = stringResource(id = R.string.cancel),
            onPositiveButtonClicked = editEmailViewModel::openEmail,
            onNegativeButtonClicked = editEmailViewModel::hideOpenEmailDialog,
            onDismissRequest = editEmailViewModel::hideOpenEmailDialog,
        )
    }

    // Everything in this block leaves composition when isShown turns false. Showing the sheet
    // again restarts both LaunchedEffects, which focuses the field and animates the sheet in once
    // more.
    if (uiState.isShown) {
        // Show error when updating email fails
        if (uiState.isErrorDialog) {
            // When errorDialogMessage is null, the generic email-update failure text is shown
            // instead.
            BrisariaBaseDialog(
                title = stringResource(id = R.string.edit_profile_error_dialog_title),
                message =
                    uiState.errorDialogMessage
                        ?: stringResource(
                            id = R.string.edit_profile_error_update_email_message,
                        ),
                positiveButtonText = stringResource(id = R.string.ok),
                onPositiveButtonClicked = editEmailViewModel::hideErrorDialog,
                onDismissRequest = editEmailViewModel::hideErrorDialog,
            )
        }

        // The constant key means the effect runs once per entry into composition rather than on
        // every recomposition. It is launched after the composition is applied, so the
        // focusRequester modifier on the input is already attached.
        LaunchedEffect(true) {
            inputFocusRequest.requestFocus()
        }

        // Swiping or tapping outside calls hide, the same method the Cancel button uses.
        BrisariaBottomSheetLayout(
            sheetState = bottomSheetState,
            onDismiss = editEmailViewModel::hide,
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .padding(
                        start = brisariaSpacing.small,
                        end = brisariaSpacing.small,
                        bottom = brisariaSpacing.medium,
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BottomSheetDefaults.DragHandle()

                Text(
                    text = stringResource(id = R.string.edit_profile_username_input_title),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = refTypography.bodyLargeMedium,
                    modifier =
                        Modifier
                            .align(Alignment.CenterHorizontally)
                            .padding(bottom = brisariaSpacing.preSmall),
                )

                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

                // Any requirement result other than Perfect marks the field as an error and shows
                // the invalid-email text. For example, a non-Perfect result sets isError to true
                // and gives a non-null supportingText. The keyboard Done action submits just like
                // Save, and the field is disabled while isLoading is true.
                BrisariaInputField(
                    modifier =
                        Modifier
                            .padding(top = brisariaSpacing.medium, bottom = brisariaSpacing.small)
                            .fillMaxWidth()
                            .focusRequester(inputFocusRequest),
                    value = uiState.email,
                    label = stringResource(R.string.edit_profile_email),
                    isError = uiState.emailRequirementResult != RegistrationViewModel.RequirementsResult.Perfect,
                    keyboardType = KeyboardType.Email,
                    onValueChange = editEmailViewModel::updateEmail,
                    supportingText =
                        if (uiState.emailRequirementResult is RegistrationViewModel.RequirementsResult.Perfect) {
                            null
                        } else {
                            stringResource(R.string.registration_not_valid_email_error)
                        },
                    helperText = stringResource(R.string.registration_username_support_text),
                    onDoneClicked = editEmailViewModel::submitEmail,
                    enabled = !uiState.isLoading,
                )

                // Each button has weight 1f, so the two split the row's width equally, with
                // preSmall spacing between them.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(brisariaSpacing.preSmall),
                    verticalAlignment = Alignment.Top,
                ) {
                    BrisariaButton(
                        BrisariaButtonVisualType.BORDER_PRIMARY_SMALL_FIXED,
                        Modifier.weight(1f),
                        stringResource(id = R.string.cancel),
                        onClick = editEmailViewModel::hide,
                    )
                    // The fourth argument is true whenever loading is in progress, even if
                    // isSubmitEnabled is false. The fifth argument passes isLoading directly, and
                    // the click handler is submitEmail.
                    BrisariaButton(
                        BrisariaButtonVisualType.FILL_PRIMARY_SMALL_FIXED,
                        Modifier.weight(1f),
                        stringResource(id = R.string.save),
                        uiState.isSubmitEnabled || uiState.isLoading,
                        uiState.isLoading,
                        editEmailViewModel::submitEmail,
                    )
                }
            }
        }
        // Runs once each time the sheet is shown. With partial expansion skipped, show() goes
        // straight to the fully expanded state.
        LaunchedEffect(Unit) {
            // show() suspends while the sheet animates, and it is cancelled if isShown turns false
            // before the animation finishes.
            bottomSheetState.show()
        }
    }
}
