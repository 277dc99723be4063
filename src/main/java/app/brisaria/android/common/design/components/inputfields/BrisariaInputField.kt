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
    text: String,
    isError: Boolean = false,
    label: String? = null,
    errorText: String? = null,
    supportText: String? = null,
    supportingText: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    charactersLimit: Int? = null,
    onTextChanged: (String) -> Unit,
    onFocusChanged: (FocusState) -> Unit = {},
    onNextClicked: (() -> Unit)? = null,
    onDoneClicked: (() -> Unit)? = null,
) {
    // State is seeded once from text, with the cursor at the end ("abc" puts it at 3); later text
    // values do not reset it.
    var textFieldValueState by remember { mutableStateOf(TextFieldValue(text, TextRange(text.length))) }

    OutlinedTextField(
        value = textFieldValueState,
        enabled = enabled,
        modifier = modifier
            .onFocusChanged(onFocusChanged),
        onValueChange = remember {
            { field: TextFieldValue ->
                if (charactersLimit == null || field.text.length <= charactersLimit) {
                    // An edit that would exceed charactersLimit is dropped whole, not truncated:
                    // with a limit of 5, pasting "defg" into "abc" leaves "abc".
                    textFieldValueState = field
                    onTextChanged(textFieldValueState.text)
                }
            }
        },
        textStyle = refTypography.bodyLargeRegular,
        label = { Text(label.orEmpty(), minLines = 1) },
        trailingIcon = {
            when {
                // The error icon takes precedence over the clear button. The clear button depends
                // on the text parameter, not the internal state.
                isError -> Icon(
                    painterResource(id = R.drawable.ic_error),
                    contentDescription = "Error",
                )

                // Clear button for non-empty input
                text.isNotEmpty() -> IconButton(
                    onClick = remember(onTextChanged) {
                        {
                            // A fresh TextFieldValue clears both the text and the selection before
                            // the caller is notified.
                            textFieldValueState = TextFieldValue()
                            onTextChanged("")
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
                            // Disabled content uses 38% alpha, following the Material
                            // disabled-content opacity.
                            MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
                        },
                    )
                }
            }
        },
        supportingText = supportingText ?: {
            // This default applies only when no supportingText slot is given. It shows errorText
            // while in error, otherwise supportText, and empty when that one is null.
            Text(
                when (isError) {
                    true -> errorText.orEmpty()
                    false -> supportText.orEmpty()
                },
                minLines = 1,
            )
        },
        isError = isError,
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            imeAction = when {
                // When both callbacks are given, Next takes precedence, so onDoneClicked is never
                // triggered from the keyboard.
                onNextClicked != null -> ImeAction.Next
                onDoneClicked != null -> ImeAction.Done
                else -> ImeAction.Default
            }
        ),
        keyboardActions = KeyboardActions(
            onDone = remember(onDoneClicked) {
                { onDoneClicked?.invoke() }
            },
            onNext = remember(onNextClicked) {
                { onNextClicked?.invoke() }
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
