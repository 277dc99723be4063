/*
 * Renders an outlined text field that keeps its own TextFieldValue (text plus cursor and
 * selection) and passes only the plain text out through onValueChange. Each edit must pass a
 * length cap before it is stored and reported. The trailing slot shows either an error icon or a
 * clear button, and the supporting slot shows caller content or error and helper text. The
 * keyboard's IME action is picked from which callbacks are supplied. The displayed text comes from
 * the internal state, but the clear button follows the value parameter, so callers should feed
 * each reported string back as value to keep the two in step.
 */
package app.brisaria.android.common.design.components.inputfields

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue

import app.brisaria.android.common.design.theme.typography.refTypography

import com.brisaria.app.R

@Composable
fun BrisariaInputField(
    modifier: Modifier,
    value: String,
    isError: Boolean = false,
    label: String? = null,
    supportingText: String? = null,
    helperText: String? = null,
    trailingText: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    maxInputCharacters: Int? = null,
    onValueChange: (String) -> Unit,
    onFocusChanged: (FocusState) -> Unit = {},
    onImeAction: (() -> Unit)? = null,
    onDoneClicked: (() -> Unit)? = null,
) {
    // State is seeded once from value, with the cursor at the end ("abc" puts it at 3); later
    // values do not reset it.
    var textFieldValueState by remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }

    // Focus changes go to the caller through the modifier. The edit and keyboard handlers are
    // wrapped in remember, keyed on their callbacks and limit, so new lambdas are built only when
    // those inputs change.
    OutlinedTextField(
        value = textFieldValueState,
        enabled = enabled,
        modifier = modifier
            .onFocusChanged(onFocusChanged),
        onValueChange = remember(onValueChange, maxInputCharacters) {
            { field: TextFieldValue ->
                if (maxInputCharacters == null || field.text.length <= maxInputCharacters) {
                    // An edit that would exceed maxInputCharacters is dropped whole, not
                    // truncated: with a limit of 5, pasting "defg" into "abc" leaves "abc".
                    textFieldValueState = field
                    // The field also calls this handler for cursor or selection moves, so the
                    // caller may receive the same text again.
                    onValueChange(textFieldValueState.text)
                }
            }
        },
        textStyle = refTypography.bodyLargeRegular,
        label = { Text(label.orEmpty(), minLines = 1) },
        trailingIcon = {
            when {
                // The error icon takes precedence over the clear button. The clear button depends
                // on the value parameter, not the internal state.
                isError -> Icon(
                    painterResource(id = R.drawable.ic_error),
                    contentDescription = "Error",
                )

                // Clear button for non-empty input
                value.isNotEmpty() -> IconButton(
                    onClick = remember(onValueChange) {
                        {
                            // The internal state is reset first so the field empties at once, with
                            // the cursor at 0.
                            textFieldValueState = TextFieldValue()
                            // Reporting "" lets the caller set value to empty, which removes this
                            // button on the next composition.
                            onValueChange("")
                        }
                    },
                    enabled = enabled,
                ) {
                    Icon(
                        Icons.Filled.Close,
                        contentDescription = null,
                        tint = if (enabled) {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        } else {
                            // When the field is disabled, the close icon keeps the same color at
                            // reduced opacity.
                            MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
                        },
                    )
                }
            }
        },
        supportingText = trailingText ?: {
            // This default applies only when no trailingText slot is given. It shows
            // supportingText while in error, otherwise helperText, and empty when that one is null.
            Text(
                when (isError) {
                    // With isError true and supportingText null, an empty line is still shown, and
                    // minLines = 1 keeps the field's height from jumping.
                    true -> supportingText.orEmpty()
                    false -> helperText.orEmpty()
                },
                minLines = 1,
            )
        },
        isError = isError,
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            imeAction = when {
                // If both callbacks are given, Next wins. The keyboard then offers no Done key, so
                // onDoneClicked is never reached from the keyboard.
                onImeAction != null -> ImeAction.Next
                // Done is shown only when onImeAction is null and onDoneClicked is set. With
                // neither set, the platform default action is used and both handlers do nothing.
                onDoneClicked != null -> ImeAction.Done
                else -> ImeAction.Default
            }
        ),
        keyboardActions = KeyboardActions(
            onDone = remember(onDoneClicked) {
                { onDoneClicked?.invoke() }
            },
            onNext = remember(onImeAction) {
                { onImeAction?.invoke() }
            }
        ),
        singleLine = singleLine,
        colors = OutlinedTextFieldDefaults.colors(
            errorTrailingIconColor = MaterialTheme.colorScheme.error,
            errorTextColor = MaterialTheme.colorScheme.error,
            errorSupportingTextColor = MaterialTheme.colorScheme.error,
            errorBorderColor = MaterialTheme.colorScheme.error,
            focusedBorderColor = MaterialTheme.colorScheme.onSurfaceVariant
        )
    )
}
