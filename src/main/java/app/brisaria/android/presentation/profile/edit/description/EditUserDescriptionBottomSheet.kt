/*
 * Renders a modal bottom sheet for editing the profile description, driven by the view model's
 * uiState flow. Each user action goes to a view model method, and the state it emits decides what
 * is drawn. While isShown is true, the sheet shows a 160-character input and cancel/save buttons,
 * and launched effects focus the field and expand the sheet. The no-internet dialog is drawn
 * whether or not the sheet is shown. When the sheet is hidden, a pending error is reported through
 * onShowSnackBar instead of a dialog, and the flag is then cleared.
 */
package app.brisaria.android.presentation.profile.edit.description

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.brisaria.android.common.design.components.BrisariaBaseDialog
import app.brisaria.android.common.design.components.BrisariaBottomSheetLayout
import app.brisaria.android.common.design.components.BrisariaButton
import app.brisaria.android.common.design.components.BrisariaButtonVisualType
import app.brisaria.android.common.design.components.inputfields.BrisariaInputField
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography

import com.brisaria.app.R


@Composable
fun EditUserDescriptionBottomSheet(
  onShowSnackBar: (String) -> Unit,
  editUserDescriptionViewModel: EditUserDescriptionViewModel,
) {
  // Collection only runs while the lifecycle is at least STARTED, so state emitted in the
  // background is picked up on return.
  val uiState by
      editUserDescriptionViewModel.uiState.collectAsStateWithLifecycle()
  // With skipPartiallyExpanded set, the sheet has no half-height stop and opens straight to full
  // height.
  val sheetState =
      androidx.compose.material3.rememberModalBottomSheetState(
          skipPartiallyExpanded = true,
      )
  val focusRequester = remember { FocusRequester() }

  // This sits outside the isShown check, so the no-internet dialog can appear even when the sheet
  // itself is hidden.
  if (uiState.isNoInternetErrorDialog) {
    BrisariaBaseDialog(
        title = stringResource(id = R.string.edit_profile_error_dialog_title),
        message =
            stringResource(id = R.string.make_sure_you_have_a_data_connection),
        positiveButtonText = stringResource(id = R.string.ok),
        onPositiveButtonClicked = editUserDescriptionViewModel::hideNoInternetErrorDialog,
        onDismissRequest = editUserDescriptionViewModel::hideNoInternetErrorDialog,
    )
  }

  if (uiState.isShown) {
    if (uiState.isErrorDialog) {
      BrisariaBaseDialog(
          title = stringResource(id = R.string.edit_profile_error_dialog_title),
          message =
              uiState.errorDialogMessage
                  ?: stringResource(
                      R.string.edit_profile_error_update_user_description_message,
                  ),
          positiveButtonText = stringResource(id = R.string.ok),
          onPositiveButtonClicked = editUserDescriptionViewModel::hideErrorDialog,
          onDismissRequest = editUserDescriptionViewModel::hideErrorDialog,
      )
    }

    // Keyed on Unit, this runs once each time the isShown branch enters composition. Showing,
    // hiding and showing again requests focus again. The coroutine starts after this composition
    // is applied, so the focusRequester modifier on the input below is already attached.
    LaunchedEffect(Unit) {
      focusRequester.requestFocus()
    }

    BrisariaBottomSheetLayout(
        sheetState = sheetState,
        onDismiss = editUserDescriptionViewModel::hide,
    ) {
      Column(
          modifier =
              Modifier.fillMaxWidth()
                  .fillMaxHeight()
                  .padding(
                      start = brisariaSpacing.small,
                      top = 0.dp,
                      end = brisariaSpacing.small,
                      bottom = brisariaSpacing.medium,
                  ),
          horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        BottomSheetDefaults.DragHandle()
        Text(
            text = stringResource(id = R.string.edit_profile_bio_input_title),
            modifier =
                Modifier.align(Alignment.CenterHorizontally)
                    .padding(bottom = brisariaSpacing.preSmall),
            color = MaterialTheme.colorScheme.onSurface,
            style = refTypography.bodyLargeMedium,
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // The remaining count is derived from the current text, e.g. 150 characters gives 10 and
        // 160 gives 0. The 160 must match maxInputCharacters below.
        val charactersLeft = 160 - uiState.description.length
        BrisariaInputField(
            value = uiState.description,
            label = stringResource(id = R.string.edit_profile_bio),
            enabled = !uiState.isLoading,
            onValueChange = editUserDescriptionViewModel::updateDescription,
            singleLine = false,
            trailingText = { CharactersLeftCounter(charactersLeft) },
            maxInputCharacters = 160,
            modifier =
                Modifier.padding(
                        top = brisariaSpacing.medium,
                        bottom = brisariaSpacing.small,
                    )
                    .height(126.dp)
                    .fillMaxWidth()
                    .focusRequester(focusRequester),
        )
        Row(
            horizontalArrangement =
                Arrangement.spacedBy(
                    brisariaSpacing.preSmall,
                ),
            verticalAlignment = Alignment.Top,
        ) {
          // Cancel calls the same hide as dismissing the sheet, so both paths leave through one
          // view model method.
          BrisariaButton(
              type = BrisariaButtonVisualType.BORDER_PRIMARY_SMALL_FIXED,
              text = stringResource(id = R.string.cancel),
              onClick = editUserDescriptionViewModel::hide,
              modifier = Modifier.weight(1f),
          )
          BrisariaButton(
              type = BrisariaButtonVisualType.FILL_PRIMARY_SMALL_FIXED,
              text = stringResource(id = R.string.save),
              isLoading = uiState.isLoading,
              isEnabled = uiState.isSubmitEnabled || uiState.isLoading,
              onClick = editUserDescriptionViewModel::submitDescription,
              modifier = Modifier.weight(1f),
          )
        }
      }
    }

    // Expands the sheet once each time this branch enters composition, after the content above is
    // composed.
    LaunchedEffect(Unit) {
      sheetState.show()
    }
  } else {
    // stringResource is composable and cannot be called inside the LaunchedEffect coroutine, so
    // the text is resolved here first.
    val message =
        stringResource(R.string.edit_profile_error_update_user_description_message)
    // Show snackbar with the error message
    LaunchedEffect(uiState.isErrorDialog) {
      // The effect restarts on every change of isErrorDialog. The false case is skipped, and
      // hideErrorDialog sets the flag back to false, so each error produces exactly one snackbar.
      if (uiState.isErrorDialog) {
        onShowSnackBar(message)
        editUserDescriptionViewModel.hideErrorDialog()
      }
    }
  }
}

/**
 * Draws the remaining-character count followed by a fixed label. The number turns to the error
 * colour once it reaches zero or below, e.g. 0 at 160 characters, while the label always keeps the
 * variant colour.
 */
@Composable
private fun CharactersLeftCounter(charactersLeft: Int) {
  Row(
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
  ) {
    Text(
        text = "$charactersLeft ",
        color =
            if (charactersLeft > 0)
                MaterialTheme.colorScheme.onSurfaceVariant
            else
                MaterialTheme.colorScheme.error,
        style = refTypography.bodySmall,
    )
    Text(
        text = stringResource(R.string.edit_profile_characters_left_message),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = refTypography.bodySmall,
    )
  }
}
