/*
 * Renders a single-line password field on Material 3's OutlinedTextField, with a trailing button
 * that switches between masked and plain text. The caller owns the text and the error flag, and
 * this composable keeps only the visibility toggle. The error flag picks the trailing icon, its
 * tint, the colors and which supporting text is shown. Which IME action the keyboard shows depends
 * on which keyboard callbacks are passed.
 */
package app.brisaria.android.common.design.components.inputfields

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

import app.brisaria.android.common.design.theme.typography.refTypography
import com.brisaria.app.R

/**
 * The caller must store the value and write it back in onValueChange, or typing will not show. The
 * default label is resolved with stringResource, so it needs a composition context.
 */
@Composable
fun PasswordInputField(
    modifier: Modifier,
    value: String,
    isError: Boolean,
    passwordSupportText: String? = null,
    passwordRequirement: String? = null,
    enabled: Boolean = true,
    label: String = stringResource(R.string.password),
    onValueChange: (String) -> Unit,
    onFocusChange: (FocusState) -> Unit = {},
    onKeyboardNext: (() -> Unit)? = null,
    onDoneClicked: (() -> Unit)? = null
) {
    // Masking starts on. It is held with remember, so it lasts across recompositions but resets
    // when the field leaves composition. Clearing the text does not reset it.
    val isPasswordHidden = remember { mutableStateOf(true) }

    // The IME action is Next when onKeyboardNext is given, even if onDoneClicked is also given, so
    // onDone never fires from the keyboard in that case. Null support and requirement texts render
    // as an empty Text, which still takes up the supporting slot.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.onFocusChanged(onFocusChange),
        enabled = enabled,
        textStyle = refTypography.bodyLargeRegular,
        label = { Text(label) },
        leadingIcon = null,
        trailingIcon = {
            if (value.isNotEmpty()) IconButton(
                onClick = {
                    isPasswordHidden.value = isPasswordHidden.value.not()
                },
                enabled = enabled
            ) {
                // The icon comes from two flags, for example hidden with error gives
                // ic_hidden_alert and visible without error gives ic_visible_default. For the
                // tint, disabled wins over error, giving onSurface at 0.38 alpha.
                Icon(
                    painter = painterResource(
                        id =
                            if (isPasswordHidden.value && isError)
                                R.drawable.ic_hidden_alert
                            else if (isPasswordHidden.value)
                                R.drawable.ic_hidden_default
                            else if (isError)
                                R.drawable.ic_visible_alert
                            else
                                R.drawable.ic_visible_default
                    ),
                    contentDescription = if (isPasswordHidden.value) "Hidden"
                    else "Visible",
                    tint =
                        if (enabled.not())
                            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                        else if (isError)
                            MaterialTheme.colorScheme.error
                        else
                            MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                // With no text, no toggle is offered. In that case a non-clickable error icon is
                // shown only while isError is true.
                if (isError)
                    // This icon sets no tint, so it takes the trailing icon color the field
                    // provides, which the colors below set to error.
                    Icon(
                        painter = painterResource(id = R.drawable.ic_error),
                        contentDescription = "Error"
                    )
            }
        },
        placeholder = null,
        prefix = null,
        suffix = null,
        supportingText = {
            val text = if (isError) passwordSupportText.orEmpty() else passwordRequirement.orEmpty()
            Text(text)
        },
        isError = isError,
        visualTransformation = if (isPasswordHidden.value)
            PasswordVisualTransformation()
        else
            VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            imeAction =
                if (onKeyboardNext != null) ImeAction.Next
                else if (onDoneClicked != null) ImeAction.Done
                else ImeAction.Default
        ),
        keyboardActions = KeyboardActions(
            onNext = { onKeyboardNext?.invoke() },
            onDone = { onDoneClicked?.invoke() }
        ),
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = MaterialTheme.colorScheme.onSurfaceVariant,
            errorBorderColor = MaterialTheme.colorScheme.error,
            errorTextColor = MaterialTheme.colorScheme.error,
            errorSupportingTextColor = MaterialTheme.colorScheme.error,
            errorTrailingIconColor = MaterialTheme.colorScheme.error
        )
    )
}
