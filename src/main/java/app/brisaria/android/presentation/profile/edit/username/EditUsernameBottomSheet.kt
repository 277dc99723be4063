/*
 * Renders the username editor as a modal bottom sheet driven entirely by EditUsernameViewModel's
 * uiState flow, and sends user actions back to it. Typing calls updateUsername, the Done key and
 * Save call submitUsername, and Cancel or dismissing call hide. The view model then flips the
 * state flags that this function reads on recomposition. When the sheet is not shown, a pending
 * error is reported as a snackbar instead of a dialog, and the error flag is then cleared.
 */
package app.brisaria.android.presentation.profile.edit.username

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
fun EditUsernameBottomSheet(
  onShowSnackBar: (String) -> Unit,
  editUsernameViewModel: EditUsernameViewModel,
) {
  // Collection pauses while the lifecycle is below STARTED, so state updates made in the
  // background show up on the next resume.
  val uiState by editUsernameViewModel.uiState.collectAsStateWithLifecycle()
  // With partial expansion skipped, the sheet moves only between hidden and fully expanded.
  val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
  // Remembered so that the same requester survives recomposition; it is attached to the input
  // field and used by the focus effect below.
  val focusRequester = remember { FocusRequester() }

  // This check sits outside the isShown branch, so the no-connection dialog can appear even after
  // the sheet has closed.
  if (uiState.isNoInternetErrorDialog) {
    BrisariaBaseDialog(
      title = stringResource(id = R.string.edit_profile_error_dialog_title),
      message = stringResource(R.string.make_sure_you_have_a_data_connection),
      positiveButtonText = stringResource(id = R.string.ok),
      onPositiveButtonClicked = editUsernameViewModel::hideNoInternetErrorDialog,
      onDismissRequest = editUsernameViewModel::hideNoInternetErrorDialog,
    )
  }
  if (uiState.isShown) {
    // The server-provided message is used when present; a null errorDialogMessage falls back to
    // the generic update-failed text.
    if (uiState.isErrorDialog) {
      BrisariaBaseDialog(
        title = stringResource(id = R.string.edit_profile_error_dialog_title),
        message = uiState.errorDialogMessage
          ?: stringResource(R.string.edit_profile_error_update_username_message),
        positiveButtonText = stringResource(id = R.string.ok),
        onPositiveButtonClicked = editUsernameViewModel::hideErrorDialog,
        onDismissRequest = editUsernameViewModel::hideErrorDialog,
      )
    }
    // The constant key means this runs once each time the isShown branch enters composition,
    // because leaving the branch disposes the effect.
    LaunchedEffect(true) {
      focusRequester.requestFocus()
    }
    BrisariaBottomSheetLayout(
      sheetState = sheetState,
      onDismiss = editUsernameViewModel::hide,
    ) { _ ->
      Column(
        modifier = Modifier
          .fillMaxWidth()
          .fillMaxHeight()
          .padding(
            start = brisariaSpacing.small,
            end = brisariaSpacing.small,
            bottom = brisariaSpacing.medium,
          ),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        BottomSheetDefaults.DragHandle()
        Text(
          modifier = Modifier
            .align(alignment = Alignment.CenterHorizontally)
            .padding(bottom = brisariaSpacing.preSmall),
          text = stringResource(R.string.edit_profile_username_input_title),
          color = MaterialTheme.colorScheme.onSurface,
          style = refTypography.bodyLargeMedium,
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // Editing is disabled while isLoading is true, so the value cannot change during a submit.
        BrisariaInputField(
          modifier = Modifier
            .padding(top = brisariaSpacing.medium, bottom = brisariaSpacing.small)
            .fillMaxWidth()
            .focusRequester(focusRequester),
          enabled = !uiState.isLoading,
          value = uiState.username,
          isError = uiState.usernameRequirementResult != RegistrationViewModel.RequirementsResult.Perfect,
          supportingText = when (val result = uiState.usernameRequirementResult) {
            is RegistrationViewModel.RequirementsResult.Bad -> {
              // A Bad result ignores any payload and always shows the letters-and-numbers rule.
              stringResource(R.string.registration_username_only_letters_and_numbers_error)
            }

            is RegistrationViewModel.RequirementsResult.Long -> {
              // The limit carried in the result is passed as the format argument, so the text
              // shows the actual bound.
              stringResource(R.string.username_too_long, result.amount)
            }

            is RegistrationViewModel.RequirementsResult.Short -> {
              stringResource(R.string.username_too_short, result.amount)
            }

            // Only Perfect yields no supporting text, and it is also the only result that clears
            // isError. UnknownState is therefore styled as an error while it shows the neutral
            // helper text.
            RegistrationViewModel.RequirementsResult.Perfect -> null
            is RegistrationViewModel.RequirementsResult.UnknownState -> {
              stringResource(R.string.registration_username_support_text)
            }
          },
          helperText = stringResource(R.string.registration_username_support_text),
          label = stringResource(R.string.edit_profile_username),
          onValueChange = editUsernameViewModel::updateUsername,
          onDoneClicked = editUsernameViewModel::submitUsername,
        )
        // Each button gets weight 1f, so the two buttons split the row width equally.
        Row(
          horizontalArrangement = Arrangement.spacedBy(brisariaSpacing.preSmall),
        ) {
          // Cancel routes to the same hide call as a swipe or outside-tap dismiss.
          BrisariaButton(
            modifier = Modifier.weight(1f),
            type = BrisariaButtonVisualType.BORDER_PRIMARY_SMALL_FIXED,
            text = stringResource(R.string.cancel),
            onClick = editUsernameViewModel::hide,
          )
          // The OR keeps Save enabled during loading so that its spinner renders normally; for
          // example, isSubmitEnabled false with isLoading true still enables it.
          BrisariaButton(
            modifier = Modifier.weight(1f),
            type = BrisariaButtonVisualType.FILL_PRIMARY_SMALL_FIXED,
            isEnabled = uiState.isSubmitEnabled || uiState.isLoading,
            isLoading = uiState.isLoading,
            text = stringResource(R.string.save),
            onClick = editUsernameViewModel::submitUsername,
          )
        }
      }
    }
    // Runs once each time the sheet is shown. With skipPartiallyExpanded, show() goes straight to
    // full height.
    LaunchedEffect(Unit) {
      sheetState.show()
    }
  } else {
    // The string is resolved here during composition because the effect's coroutine below cannot
    // call stringResource.
    val message = stringResource(R.string.edit_profile_error_update_username_message)
    // Keyed on the flag, so this restarts whenever it changes. A true value shows the snackbar and
    // clears the flag, and the effect then restarts with false and does nothing.
    LaunchedEffect(uiState.isErrorDialog) {
      if (uiState.isErrorDialog) {
        onShowSnackBar(message)
        editUsernameViewModel.hideErrorDialog()
      }
    }
  }
}
