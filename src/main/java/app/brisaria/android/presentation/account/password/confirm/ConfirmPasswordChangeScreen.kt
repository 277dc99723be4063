/*
 * Renders the confirm-new-password step of a password change from a single UiState and reports
 * every edit, focus loss, back press and submit through callbacks, so the screen keeps no business
 * state of its own. The two password fields report focus loss only after they have actually held
 * focus. While the confirmation state is Started, both fields are disabled and the button shows
 * loading. A Finished state shows a snackbar once per new value, and on success also navigates
 * back.
 */
package app.brisaria.android.presentation.account.password.confirm

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import app.brisaria.android.common.design.components.BrisariaButton
import app.brisaria.android.common.design.components.BrisariaButtonVisualType
import app.brisaria.android.common.design.components.autofill.autofill
import app.brisaria.android.common.design.components.inputfields.BrisariaInputField
import app.brisaria.android.common.design.components.inputfields.PasswordInputField
import app.brisaria.android.common.design.components.toolbar.BrisariaToolbar
import app.brisaria.android.common.design.theme.BrisariaTheme
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.presentation.account.password.confirm.ConfirmPasswordChangeViewModel.Companion.PasswordChangeConfirmationState
import app.brisaria.android.presentation.account.password.confirm.ConfirmPasswordChangeViewModel.Companion.PasswordChangeConfirmationState.Finished
import app.brisaria.android.presentation.account.password.confirm.ConfirmPasswordChangeViewModel.Companion.PasswordConfirmationRequirementsResult
import app.brisaria.android.presentation.account.password.confirm.ConfirmPasswordChangeViewModel.Companion.PasswordRequirementsResult

import com.brisaria.app.R

/**
 * Stateless: every value shown comes from uiState, and every change is handed to the caller, which
 * must feed the new state back for the fields to update.
 */
@Composable
fun ConfirmPasswordChangeScreen(
    uiState: ConfirmPasswordChangeViewModel.Companion.UiState,
    onResetEmailClick: () -> Unit,
    onPasswordUpdate: (String) -> Unit,
    onPasswordConfirmationUpdate: (String) -> Unit,
    onPasswordLostFocus: () -> Unit,
    onPasswordConfirmationLostFocus: () -> Unit,
    onNavigateBack: () -> Unit,
    onShowSnackBar: (String) -> Unit,
) {
    // Fills the window and keeps content clear of the status and navigation bars.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        // On wide screens the content column is capped at 740dp and centred horizontally; on
        // narrow screens it takes the full width.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = 740.dp)
                .fillMaxHeight()
        ) {
            BrisariaToolbar(
                title = stringResource(R.string.settings_setting_change_password),
                onBackClick = onNavigateBack,
            )
            Column(
                modifier = Modifier.fillMaxSize()
                    .padding(top = brisariaSpacing.XXL)
                    .padding(all = brisariaSpacing.small),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Shows the email under reset as a disabled, non-focusable field, with an empty
                // onValueChange so it cannot be edited. The Username autofill hint is attached,
                // but its handler ignores whatever value gets filled in.
                BrisariaInputField(
                    value = uiState.userEmailUnderReset,
                    onValueChange = {},
                    label = stringResource(R.string.email),
                    enabled = false,
                    isError = false,
                    modifier = Modifier.focusable(enabled = false)
                        .padding(horizontal = brisariaSpacing.small)
                        .fillMaxWidth()
                        .autofill(autofillTypes = listOf(AutofillType.Username)) { },
                )

                // Remembered across recompositions: the requester lets keyboard Next move to the
                // confirmation field, and the two flags store each field's last focus state.
                val confirmPasswordFocusRequester = remember { FocusRequester() }
                var passwordHadFocus by remember { mutableStateOf(false) }
                var passwordConfirmationHadFocus by remember { mutableStateOf(false) }

                PasswordInputField(
                    modifier = Modifier.padding(horizontal = brisariaSpacing.small)
                        .fillMaxWidth()
                        // An autofilled password fills the confirmation as well
                        .autofill(autofillTypes = listOf(AutofillType.Password)) {
                            onPasswordUpdate(it)
                            onPasswordConfirmationUpdate(it)
                        },
                    value = uiState.password ?: "",
                    label = stringResource(R.string.new_password),
                    isError = uiState.passwordRequirementResult != PasswordRequirementsResult.Perfect,
                    passwordSupportText = (uiState.passwordRequirementResult as? PasswordRequirementsResult.Short)?.let {
                        // Support text appears only for Short, with its amount inserted into the
                        // message. Any other result that is not Perfect still marks the field as
                        // an error, but without extra text.
                        stringResource(R.string.password_too_short, it.amount)
                    },
                    passwordRequirement = stringResource(R.string.registration_password_support_text),
                    enabled = !isLoading(uiState.passwordChangeConfirmationState),
                    onValueChange = { onPasswordUpdate(it) },
                    onFocusChange = {
                        if (passwordHadFocus && !it.hasFocus) {
                            // Fires only on a true-to-false focus change. An initial focus event
                            // with hasFocus false arrives while the flag is still false, so it
                            // does not count as a blur.
                            onPasswordLostFocus()
                        }
                        passwordHadFocus = it.hasFocus
                    },
                    onKeyboardNext = { confirmPasswordFocusRequester.requestFocus() },
                )
                // Attaching confirmPasswordFocusRequester here is what makes onKeyboardNext from
                // the first field move focus to this one. Without the modifier, requestFocus would
                // have no target.
                PasswordInputField(
                    modifier = Modifier.focusRequester(confirmPasswordFocusRequester)
                        .padding(horizontal = brisariaSpacing.small)
                        .fillMaxWidth(),
                    value = uiState.passwordConfirmation ?: "",
                    label = stringResource(R.string.confirm_new_password),
                    isError = uiState.passwordConfirmationRequirementResult != PasswordConfirmationRequirementsResult.Perfect,
                    passwordSupportText = (uiState.passwordConfirmationRequirementResult as? PasswordConfirmationRequirementsResult.NotMatching)?.let {
                        // Shown only when the result is NotMatching. Any other result that is not
                        // Perfect shows the error state without a message.
                        stringResource(R.string.change_password_password_do_not_match)
                    },
                    onValueChange = {
                        onPasswordConfirmationUpdate(it)
                    },
                    enabled = !isLoading(uiState.passwordChangeConfirmationState),
                    onFocusChange = {
                        if (passwordConfirmationHadFocus && !it.hasFocus) {
                            onPasswordConfirmationLostFocus()
                        }
                        passwordConfirmationHadFocus = it.hasFocus
                    },
                )
                // Whether the button can be pressed comes solely from uiState.isResetEnabled. The
                // loading spinner is driven separately by the Started state.
                BrisariaButton(
                    modifier = Modifier.padding(all = brisariaSpacing.small),
                    type = BrisariaButtonVisualType.FILL_PRIMARY_LARGE_FIXED,
                    isEnabled = uiState.isResetEnabled,
                    text = stringResource(R.string.change_password_reset_link),
                    isLoading = isLoading(uiState.passwordChangeConfirmationState),
                    onClick = onResetEmailClick,
                )
            }
        }
    }
    (uiState.passwordChangeConfirmationState as? Finished)?.let {
        // stringResource is composable and cannot be called inside the effect's coroutine, so both
        // messages are resolved here first.
        val updatedMessage = stringResource(R.string.password_updated_message)
        val failedMessage = stringResource(R.string.password_update_failed_general_message)
        // Keyed on the Finished value itself. Recomposing with an equal value does not run the
        // effect again, so the snackbar is not repeated; a new, unequal Finished value starts it
        // again.
        LaunchedEffect(it) {
            // On success the snackbar is requested before navigating back, so the message is
            // triggered while this screen is still shown.
            if (it.success) {
                onShowSnackBar(updatedMessage)
                onNavigateBack()
            } else {
                // On failure the screen stays open, so the user can try again.
                onShowSnackBar(failedMessage)
            }
        }
    }
}

/**
 * Only Started counts as loading. Every other state leaves the fields enabled and the button
 * without a spinner.
 */
private fun isLoading(state: PasswordChangeConfirmationState) =
    state == PasswordChangeConfirmationState.Started

@Preview
@Composable
fun FinalizePasswordChangeScreenPreview() {
    BrisariaTheme {
    }
}
