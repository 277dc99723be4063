/*
 * Renders the sign-up flow as stateless Compose UI that is driven by a RegistrationUiState and
 * callbacks passed in from outside. RegistrationScreen may show an error dialog on top, and inside
 * a Scaffold it shows either the input form or the check-email confirmation, chosen by
 * registrationProgress. The form passes each edited value and each lost focus back through its
 * callbacks, and validation comes back as RequirementsResult values in the next state. While
 * progress is Started, a spinner appears and the fields, the sign-up button and the login link are
 * disabled. The only state kept here is scroll position and per-field focus flags.
 */
package app.brisaria.android.presentation.authentication.registration

import android.text.SpannableString
import androidx.compose.foundation.Image
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import app.brisaria.android.common.design.components.BrisariaBaseDialog
import app.brisaria.android.common.design.components.BrisariaButton
import app.brisaria.android.common.design.components.BrisariaButtonVisualType
import app.brisaria.android.common.design.components.BrisariaCircularProgressIndicator
import app.brisaria.android.common.design.components.autofill.autofill
import app.brisaria.android.common.design.components.inputfields.BrisariaInputField
import app.brisaria.android.common.design.components.inputfields.PasswordInputField
import app.brisaria.android.common.design.components.toolbar.BrisariaToolbar
import app.brisaria.android.common.design.theme.shapes.brisariaShapes
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography
import app.brisaria.android.common.device.phone.openUrl
import app.brisaria.android.presentation.authentication.registration.RegistrationViewModel.RegistrationUiState
import app.brisaria.android.presentation.authentication.registration.RegistrationViewModel.RequirementsResult
import app.brisaria.android.presentation.findActivity
import app.brisaria.android.presentation.toAnnotatedString
import com.facebook.secure.html.SecureHtml
import com.brisaria.app.R

/**
 * Top-level registration UI. It owns no state: every user action goes out through a callback, and
 * what it shows comes only from uiState, so the caller must feed the updated state back in for
 * anything to change.
 */
@Composable
fun RegistrationScreen(
    uiState: RegistrationUiState,
    onSignUpClick: () -> Unit,
    onLoginClick: () -> Unit,
    onBackClick: () -> Unit,
    onNoInternetDialogPositiveClick: () -> Unit,
    onErrorDialogPositiveClick: () -> Unit,
    onEmailUpdate: (String) -> Unit,
    onEmailFieldLostFocus: () -> Unit,
    onUsernameUpdate: (String) -> Unit,
    onUsernameFieldLostFocus: () -> Unit,
    onPasswordUpdate: (String) -> Unit,
    onPasswordFieldLostFocus: () -> Unit,
    onOpenEmailApp: () -> Unit
) {
    // The no-internet dialog wins over the general error dialog. If both flags are set, only the
    // no-internet one shows until its callback clears it.
    if (uiState.isNoInternetErrorDialog) {
        // Positive click and dismiss (back press or tap outside) share one callback, so either way
        // of closing clears the flag the same way.
        BrisariaBaseDialog(
            positiveButtonText = stringResource(R.string.ok),
            title = stringResource(R.string.registration_error_dialog_title),
            message = stringResource(R.string.make_sure_you_have_a_data_connection),
            onPositiveButtonClicked = onNoInternetDialogPositiveClick,
            onDismissRequest = onNoInternetDialogPositiveClick,
        )
    } else if (uiState.isErrorDialog) {
        // Title and message come from the state when the state provides them. A null in either
        // falls back to the generic registration error resources, so a half-filled error still
        // shows complete text.
        BrisariaBaseDialog(
            positiveButtonText = stringResource(R.string.ok),
            title = uiState.errorDialogTitle ?: stringResource(R.string.registration_error_dialog_title),
            message = uiState.errorDialogMessage ?: stringResource(R.string.registration_error_dialog_description),
            onPositiveButtonClicked = onErrorDialogPositiveClick,
            onDismissRequest = onErrorDialogPositiveClick,
        )
    }

    // The toolbar has an empty title and only serves as a back button. Its status-bar padding
    // keeps it out from under the system bar.
    Scaffold(
        topBar = {
            BrisariaToolbar(
                modifier = Modifier.statusBarsPadding(),
                title = "",
                onBackClick = onBackClick
            )
        }
    ) { paddingValues ->
        when (uiState.registrationProgress) {
            // Only Finished swaps in the confirmation view. Every other progress value, Started
            // included, keeps the form on screen so the spinner can appear over it.
            RegistrationViewModel.RegistrationProgress.Finished -> RegistrationCheckEmail(
                paddingValues = paddingValues,
                onContinueAsGuest = onOpenEmailApp
            )

            else -> RegistrationInputForm(
                paddingValues = paddingValues,
                uiState = uiState,
                onSignUpClick = onSignUpClick,
                onLoginClick = onLoginClick,
                onEmailUpdate = onEmailUpdate,
                onEmailFieldLostFocus = onEmailFieldLostFocus,
                onUsernameUpdate = onUsernameUpdate,
                onUsernameFieldLostFocus = onUsernameFieldLostFocus,
                onPasswordUpdate = onPasswordUpdate,
                onPasswordFieldLostFocus = onPasswordFieldLostFocus
            )
        }
    }
}

/**
 * Confirmation shown after a finished registration: a title, three description paragraphs and one
 * button.
 */
@Composable
fun RegistrationCheckEmail(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues,
    onContinueAsGuest: () -> Unit
) {
    // The background is applied before the Scaffold padding, so the surface color also fills the
    // padded inset area. verticalScroll keeps long translated text reachable on small screens.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .verticalScroll(rememberScrollState())
            .background(MaterialTheme.colorScheme.surface)
            .padding(paddingValues = paddingValues)
            .padding(bottom = brisariaSpacing.preSmall),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The three description parts below use the same horizontal padding and style. Only the
        // title uses the bold large style and the onSurface color.
        Text(
            modifier = Modifier
                .padding(
                    start = brisariaSpacing.large,
                    top = brisariaSpacing.XS,
                    end = brisariaSpacing.large,
                )
                .fillMaxWidth(),
            text = stringResource(R.string.registration_check_email_title),
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
            style = refTypography.titleLargeBold
        )
        Text(
            modifier = Modifier
                .padding(
                    start = brisariaSpacing.large,
                    top = brisariaSpacing.XS,
                    end = brisariaSpacing.large
                )
                .fillMaxWidth(),
            text = stringResource(R.string.registration_check_email_description_part_1),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = refTypography.bodyLargeRegular
        )
        Text(
            modifier = Modifier
                .padding(
                    start = brisariaSpacing.large,
                    top = brisariaSpacing.XS,
                    end = brisariaSpacing.large
                )
                .fillMaxWidth(),
            text = stringResource(R.string.registration_check_email_description_part_2),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = refTypography.bodyLargeRegular
        )
        Text(
            modifier = Modifier
                .padding(
                    start = brisariaSpacing.large,
                    top = brisariaSpacing.XS,
                    end = brisariaSpacing.large
                )
                .fillMaxWidth(),
            text = stringResource(R.string.registration_check_email_description_part_3),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = refTypography.bodyLargeRegular
        )

        Spacer(Modifier.weight(1f))

        // The only action on this view. It calls onContinueAsGuest, which RegistrationScreen wires
        // to its onOpenEmailApp callback.
        BrisariaButton(
            BrisariaButtonVisualType.TEXT_PRIMARY_LARGE_FIXED,
            Modifier.padding(
                start = brisariaSpacing.small,
                top = brisariaSpacing.preSmall,
                end = brisariaSpacing.small
            ),
            stringResource(R.string.registration_open_email_button),
            onClick = onContinueAsGuest
        )
    }
}

/**
 * Entry form: header, input fields with an optional loading spinner, terms text with links, the
 * sign-up button and the login link. Each edit and focus callback is passed unchanged down to
 * RegistrationInputFields.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun RegistrationInputForm(
    modifier: Modifier = Modifier,
    uiState: RegistrationUiState,
    onSignUpClick: () -> Unit,
    onLoginClick: () -> Unit,
    onEmailUpdate: (String) -> Unit,
    onEmailFieldLostFocus: () -> Unit,
    onUsernameUpdate: (String) -> Unit,
    onUsernameFieldLostFocus: () -> Unit,
    onPasswordUpdate: (String) -> Unit,
    onPasswordFieldLostFocus: () -> Unit,
    paddingValues: PaddingValues,
) {
    Column(
        modifier = modifier
            .fillMaxHeight()
            .verticalScroll(rememberScrollState())
            .background(MaterialTheme.colorScheme.surface)
            .padding(paddingValues = paddingValues)
            .padding(bottom = brisariaSpacing.medium),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The activity is taken from the composition context because the terms link handler opens
        // URLs through it.
        val context = LocalContext.current
        val activity = context.findActivity()
        // The HTML string resource is parsed into spans and then turned into an AnnotatedString,
        // so its underline styling carries over into Compose text.
        val loginAnnotatedString = SpannableString(
            SecureHtml.fromStaticStringNotFromUserInputHtml(stringResource(R.string.login_msg_underlined))
        ).toAnnotatedString()
        // The terms HTML gets the same conversion. Any links it contains become string annotations
        // whose item is the URL the click handler reads.
        val termsAnnotatedString = SpannableString(
            SecureHtml.fromStaticStringNotFromUserInputHtml(stringResource(R.string.terms_html))
        ).toAnnotatedString()

        // The header is centred inside the column and sits a small distance below the Scaffold
        // padding.
        RegistrationHeader(Modifier
            .padding(top = brisariaSpacing.XS)
            .fillMaxWidth()
            .align(Alignment.CenterHorizontally))

        // The spinner is declared before the fields, so inside this centred Box the fields are
        // drawn on top of it while loading.
        Box(contentAlignment = Alignment.Center) {
            // The spinner appears only while the request is Started. It takes no input itself; the
            // disabled fields and buttons are what stop interaction.
            if (uiState.isLoading()) {
                BrisariaCircularProgressIndicator(
                    Modifier,
                    ProgressIndicatorDefaults.circularColor,
                    ProgressIndicatorDefaults.CircularStrokeWidth
                )
            }

            // The fields get the full set of update and focus callbacks plus onSignUpClick, so the
            // password field's Done action can submit.
            RegistrationInputFields(
                modifier = Modifier
                    .padding(top = brisariaSpacing.preSmall),
                uiState = uiState,
                onEmailUpdate = onEmailUpdate,
                onEmailFieldLostFocus = onEmailFieldLostFocus,
                onUsernameUpdate = onUsernameUpdate,
                onUsernameFieldLostFocus = onUsernameFieldLostFocus,
                onPasswordUpdate = onPasswordUpdate,
                onPasswordFieldLostFocus = onPasswordFieldLostFocus,
                onSignUpClick = onSignUpClick,
            )
        }

        // The terms text uses the onSurface color and an unspecified line break strategy on top of
        // the body style.
        ClickableText(
            modifier = Modifier
                .padding(brisariaSpacing.small),
            text = termsAnnotatedString,
            style = refTypography.bodyLargeRegular.copy(
                color = MaterialTheme.colorScheme.onSurface,
                lineBreak = LineBreak.Unspecified
            ),
            // Opens the link annotated at the tapped position, if any
            onClick = remember(termsAnnotatedString, activity) {
                { offset ->
                    termsAnnotatedString.getStringAnnotations(offset, offset).firstOrNull()
                        ?.let { annotation ->
                            activity.openUrl(annotation.item)
                        }
                    // Makes the handler return Unit whether or not an annotation was found at the
                    // tapped offset. A tap on plain text does nothing.
                    Unit
                }
            }
        )

        Spacer(Modifier.weight(1f))

        // Sign-up is enabled only when no request is in flight and the state reports that the
        // inputs allow it. For example, a Started progress disables it even when isSignUpEnabled
        // is true.
        BrisariaButton(
            BrisariaButtonVisualType.FILL_PRIMARY_LARGE_FIXED,
            Modifier.padding(
                start = brisariaSpacing.small,
                end = brisariaSpacing.small,
                bottom = brisariaSpacing.XS
            ),
            stringResource(R.string.signup_button),
            isEnabled = !uiState.isLoading() && uiState.isSignUpEnabled,
            onClick = onSignUpClick
        )

        // The whole full-width row is the tap target for logging in. It is disabled while loading,
        // so navigation cannot start while a request is in flight.
        Text(
            modifier = Modifier
                .clickable(
                    interactionSource = MutableInteractionSource(),
                    indication = LocalIndication.current,
                    enabled = !uiState.isLoading(),
                    onClick = onLoginClick
                )
                .padding(brisariaSpacing.preSmall)
                .fillMaxWidth(),
            text = loginAnnotatedString,
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
            style = refTypography.bodyLargeRegular
        )
    }
}

/**
 * Static branding block: a logo, a title and a description, all centred. Only the modifier comes
 * from the caller.
 */
@Composable
fun RegistrationHeader(modifier: Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The logo is drawn at a fixed 80dp and clipped to the theme's circle shape. The content
        // description is a fixed English string.
        Image(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .size(80.dp)
                .clip(brisariaShapes.circleShape),
            painter = painterResource(id = R.drawable.ic_brisaria),
            contentDescription = "Brisaria logo"
        )
        // The title is spaced from the logo by the preSmall spacing, and the description below
        // uses the smaller XS gap.
        Text(
            modifier = Modifier
                .padding(top = brisariaSpacing.preSmall)
                .fillMaxWidth(),
            text = stringResource(R.string.registration_title),
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
            style = refTypography.titleLargeBold
        )
        Text(
            modifier = Modifier
                .padding(top = brisariaSpacing.XS)
                .fillMaxWidth(),
            text = stringResource(R.string.registration_description),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = refTypography.bodyLargeRegular
        )
    }

}

/**
 * The email, username and password fields. It detects focus loss for each field and chains
 * keyboard IME actions so that email moves to username, username moves to password, and password's
 * Done submits.
 */
@ExperimentalComposeUiApi
@Composable
fun RegistrationInputFields(
    modifier: Modifier = Modifier,
    uiState: RegistrationUiState,
    onEmailUpdate: (String) -> Unit,
    onEmailFieldLostFocus: () -> Unit,
    onUsernameUpdate: (String) -> Unit,
    onUsernameFieldLostFocus: () -> Unit,
    onPasswordUpdate: (String) -> Unit,
    onPasswordFieldLostFocus: () -> Unit,
    onSignUpClick: () -> Unit,
) {
    // The XXS spacing between fields leaves room for each field's supporting or helper text.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(brisariaSpacing.XXS),
        horizontalAlignment = Alignment.Start
    ) {
        // These requesters are attached to the username and password fields below, which lets the
        // IME actions of the previous field move focus forward.
        val passwordFocusRequester = FocusRequester()
        val usernameFocusRequester = FocusRequester()

        // Each flag stores whether its field had focus at the last callback. Being remembered, the
        // flags survive recomposition, which the lost-focus detection below depends on.
        var emailHasFocus by remember { mutableStateOf(false) }
        var usernameHasFocus by remember { mutableStateOf(false) }
        var passwordHasFocus by remember { mutableStateOf(false) }

        // Each field reports a lost focus only after it had focus before
        val onEmailFocusChanged = remember(onEmailFieldLostFocus) {
            { focusState: FocusState ->
                if (emailHasFocus && !focusState.hasFocus) {
                    // Fires only when focus goes from true to false. For example, the sequence
                    // false, true, false calls onEmailFieldLostFocus once, while an initial false
                    // report calls nothing.
                    onEmailFieldLostFocus()
                }

                // The flag is updated after the check, so each callback compares against the value
                // from the previous one.
                emailHasFocus = focusState.hasFocus
            }
        }

        // Same edge detection as email, using the username flag and callback.
        val onUsernameFocusChanged = remember(onUsernameFieldLostFocus) {
            { focusState: FocusState ->
                if (usernameHasFocus && !focusState.hasFocus) {
                    // Reports the username field losing focus so the caller can validate it.
                    onUsernameFieldLostFocus()
                }

                usernameHasFocus = focusState.hasFocus
            }
        }

        // Same edge detection for the password field.
        val onPasswordFocusChanged = remember(onPasswordFieldLostFocus) {
            { focusState: FocusState ->
                if (passwordHasFocus && !focusState.hasFocus) {
                    // Reports the password field losing focus so the caller can validate it.
                    onPasswordFieldLostFocus()
                }

                passwordHasFocus = focusState.hasFocus
            }
        }

        // The email field's IME action moves focus to the username field.
        val onRequestEmailFocus: () -> Unit = remember(usernameFocusRequester) {
            { usernameFocusRequester.requestFocus() }
        }

        // The username field's IME action moves focus to the password field.
        val onRequestUsernameFocus: () -> Unit = remember(passwordFocusRequester) {
            { passwordFocusRequester.requestFocus() }
        }

        // The autofill hint is Username, and autofilled text goes through onEmailUpdate just like
        // typed text. A null email shows as an empty field.
        BrisariaInputField(
            modifier = Modifier
                .padding(horizontal = brisariaSpacing.small)
                .fillMaxWidth()
                .autofill(listOf(AutofillType.Username), remember(onEmailUpdate) { { onEmailUpdate(it) } }),
            value = uiState.email ?: "",
            isError = uiState.emailRequirementResult !is RequirementsResult.Perfect,
            label = stringResource(R.string.email_address),
            supportingText = when (uiState.emailRequirementResult) {
                is RequirementsResult.Bad -> stringResource(R.string.registration_not_valid_email_error)
                // Only Perfect clears the error and the supporting text. Every other result,
                // including UnknownState, marks the field as an error and shows the same
                // invalid-email message.
                RequirementsResult.Perfect -> null
                is RequirementsResult.Short -> stringResource(R.string.registration_not_valid_email_error)
                is RequirementsResult.Long -> stringResource(R.string.registration_not_valid_email_error)
                // UnknownState is listed explicitly, so the when stays exhaustive without an else
                // branch, and a new RequirementsResult subtype would fail to compile here.
                RequirementsResult.UnknownState -> stringResource(R.string.registration_not_valid_email_error)
            },
            helperText = stringResource(R.string.registration_email_support_text),
            enabled = !uiState.isLoading(),
            keyboardType = KeyboardType.Email,
            onValueChange = onEmailUpdate,
            onFocusChanged = onEmailFocusChanged,
            onImeAction = onRequestEmailFocus
        )

        // The subject is bound to requirementState so the Long and Short branches can read their
        // amount through a smart cast.
        BrisariaInputField(
            modifier = Modifier
                .focusRequester(usernameFocusRequester)
                .padding(horizontal = brisariaSpacing.small)
                .fillMaxWidth(),
            value = uiState.username ?: "",
            isError = uiState.usernameRequirementResult !is RequirementsResult.Perfect,
            label = stringResource(R.string.registration_username_label),
            supportingText = when (val requirementState = uiState.usernameRequirementResult) {
                is RequirementsResult.Bad -> stringResource(R.string.registration_username_only_letters_and_numbers_error)
                // Perfect clears the supporting text and, through the isError check above, the
                // error styling.
                RequirementsResult.Perfect -> null
                is RequirementsResult.Long -> stringResource(R.string.username_too_long, requirementState.amount)
                is RequirementsResult.Short -> stringResource(R.string.username_too_short, requirementState.amount)
                // UnknownState repeats the username helper text instead of an error message,
                // although isError is still true for it.
                RequirementsResult.UnknownState -> stringResource(R.string.registration_username_support_text)
            },
            helperText = stringResource(R.string.registration_username_support_text),
            enabled = !uiState.isLoading(),
            keyboardType = KeyboardType.Text,
            onValueChange = onUsernameUpdate,
            onFocusChanged = onUsernameFocusChanged,
            onImeAction = onRequestUsernameFocus
        )

        // The password autofill hint sends filled values through onPasswordUpdate. The keyboard's
        // Done action calls onSignUpClick directly.
        PasswordInputField(
            modifier = Modifier
                .focusRequester(passwordFocusRequester)
                .padding(horizontal = brisariaSpacing.small)
                .fillMaxWidth()
                .autofill(listOf(AutofillType.Password), remember(onPasswordUpdate) { { onPasswordUpdate(it) }}),
            value = uiState.password ?: "",
            isError = uiState.passwordRequirementResult !is RequirementsResult.Perfect,
            passwordSupportText = when (val requirementState = uiState.passwordRequirementResult) {
                is RequirementsResult.Bad -> stringResource(R.string.make_sure_you_have_a_data_connection_sign_in)
                // Perfect clears the password error. Long and Short format their messages with the
                // amount carried in the result.
                RequirementsResult.Perfect -> null
                is RequirementsResult.Long -> stringResource(R.string.password_too_long, requirementState.amount)
                is RequirementsResult.Short -> stringResource(R.string.password_too_short, requirementState.amount)
                // UnknownState shares the string resource used for Bad.
                RequirementsResult.UnknownState -> stringResource(R.string.make_sure_you_have_a_data_connection_sign_in)
            },
            passwordRequirement = stringResource(R.string.registration_password_support_text),
            enabled = !uiState.isLoading(),
            onValueChange = onPasswordUpdate,
            onFocusChange = onPasswordFocusChanged,
            onDoneClicked = onSignUpClick
        )
    }
}

// Registration request is in flight
private fun RegistrationUiState.isLoading(): Boolean =
    registrationProgress == RegistrationViewModel.RegistrationProgress.Started

/**
 * Preview with a default RegistrationUiState and no-op callbacks. The positional arguments follow
 * RegistrationScreen's parameter order, so reordering those parameters would also require updating
 * this list.
 */
@Composable
@Preview(showSystemUi = true)
fun PreviewRegistrationScreen() {
    // Because every callback does nothing here, the preview shows a static state: whichever branch
    // and dialog flags a default RegistrationUiState selects.
    RegistrationScreen(
        RegistrationUiState(),
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {}
    )
}
