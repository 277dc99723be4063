/*
 * Renders the delete-account confirmation form for a Compose screen. The form takes a password and
 * optional feedback and reports back through a dismiss callback. Which bullet points appear
 * depends on the view model's accountWithImages flow. The view model's deleteResult flow drives
 * three things: the password error state, the grey-out of both buttons while a request is Loading,
 * and the automatic dismissal with true once the response is SUCCESS. The cross and Cancel actions
 * dismiss with false without touching the view model.
 */
package app.brisaria.android.presentation.account.delete.details

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.brisaria.android.common.design.components.toolbar.BrisariaToolbarBackButtonType
import app.brisaria.android.common.design.components.toolbar.BrisariaToolbar
import app.brisaria.android.common.design.theme.shapes.brisariaShapes
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography
import app.brisaria.android.common.design.theme.typography.brisariaTypography
import app.brisaria.android.common.network.common.Resource
import app.brisaria.android.domain.controller.authentication.AuthenticationController
import app.brisaria.android.presentation.account.delete.DeleteAccountViewModel

import com.brisaria.app.R

/**
 * Bullet text resources shown when the account has images; it differs from the list below only in
 * its middle entry.
 */
private val infoPointsDeleteAccountWithImage = listOf(
	R.string.delete_account_info_buttlet_point_logout,
	R.string.delete_account_info_buttlet_point_images_state_delete,
	R.string.delete_account_info_buttlet_point_account_access,
)

/**
 * Bullet text resources shown when the account has no images; the first and last entries match the
 * list above.
 */
private val infoPointsDeleteAccountOnly = listOf(
	R.string.delete_account_info_buttlet_point_logout,
	R.string.delete_account_info_buttlet_point_images_state,
	R.string.delete_account_info_buttlet_point_account_access,
)

/**
 * Reports false to the callback when the user backs out or cancels, and true only after a
 * successful deletion.
 */
@Composable
fun DeleteAccountDetailsScreen(viewModel: DeleteAccountViewModel, onDeleteScreenDissmissedCallback: (Boolean) -> Unit) {
	// fillMaxSize comes before widthIn, so the content fills the screen on phones but is capped at
	// 400.dp wide on larger displays.
	Column(
		modifier = Modifier
			.fillMaxSize()
			.background(color = MaterialTheme.colorScheme.surface)
			.statusBarsPadding()
			.navigationBarsPadding()
			.widthIn(max = 400.dp),
		verticalArrangement = Arrangement.Top,
		horizontalAlignment = Alignment.Start,
	) {

		BrisariaToolbar(
			title = stringResource(R.string.settings_setting_delete_account),
			backButtonType = BrisariaToolbarBackButtonType.CROSS,
			onBackClick = {
				onDeleteScreenDissmissedCallback(false)
			}
		)

		Column(
			modifier = Modifier
				.fillMaxSize()
				.padding(brisariaSpacing.small)
				.verticalScroll(rememberScrollState()),
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start
		) {

			Text(
				text = stringResource(R.string.delete_account_screen_intro),
				color = MaterialTheme.colorScheme.onSurface,
				style = refTypography.bodyMidRegular,
				modifier = Modifier.padding(bottom = brisariaSpacing.small)
			)

			// collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED,
			// so the last value stays on screen while the app is in the background.
			val accountWithImagesValue = viewModel.accountWithImages.collectAsStateWithLifecycle().value

			// For example, a true value picks the list whose middle point uses the
			// images_state_delete string, and false picks the images_state one.
			val infoPoints = if (accountWithImagesValue) {
				infoPointsDeleteAccountWithImage
			} else {
				infoPointsDeleteAccountOnly
			}

			// Each resource id becomes one row: an icon, then the text. The same string serves as
			// the icon's content description.
			infoPoints.forEach { infoImage ->
				Row(modifier = Modifier
					.fillMaxWidth()
					.align(Alignment.CenterHorizontally),
					horizontalArrangement = Arrangement.Start,
					verticalAlignment = Alignment.Top) {

					Image(
						painter = painterResource(id = R.drawable.ic_error_pano),
						contentScale = ContentScale.Fit,
						modifier = Modifier
							.padding(
								top = brisariaSpacing.preSmall,
								bottom = brisariaSpacing.preSmall
							)
							.size(24.dp),
						contentDescription = stringResource(infoImage)
					)

					Text(
						text = stringResource(infoImage),
						color = MaterialTheme.colorScheme.onSurface,
						style = brisariaTypography.bodyLarge,
						modifier = Modifier.padding(
							start = brisariaSpacing.small,
							top = brisariaSpacing.preSmall,
							bottom = brisariaSpacing.preSmall
						)
					)
				}
			}

			Text(
				text = stringResource(R.string.delete_account_user_feedback),
				color = MaterialTheme.colorScheme.onSurface,
				style = refTypography.bodyMidRegular,
				modifier = Modifier.padding(top = brisariaSpacing.small, bottom = brisariaSpacing.small)
			)


			// remember keeps the feedback across recompositions, but not across a configuration
			// change, because this is not rememberSaveable.
			var feedbackText by remember { mutableStateOf("") }

			OutlinedTextField(
				value = feedbackText,
				onValueChange = { feedbackText = it },
				modifier = Modifier
					.fillMaxWidth()
					.heightIn(90.dp),
				label = { Text("Write a feedback") },
				singleLine = false,
				maxLines = 3,
				colors = OutlinedTextFieldDefaults.colors()
			)

			Text(
				text = stringResource(R.string.confirmation),
				color = MaterialTheme.colorScheme.onSurfaceVariant,
				style = brisariaTypography.titleLarge,
				modifier = Modifier
					.fillMaxWidth()
					.padding(top = brisariaSpacing.small, bottom = brisariaSpacing.small)
			)

			Text(
				text = stringResource(R.string.delete_account_password_confirmation),
				color = MaterialTheme.colorScheme.onSurfaceVariant,
				style = refTypography.bodyMidRegular
			)

			val deleteAccountState = viewModel.deleteResult.collectAsStateWithLifecycle().value

			var passwordText by remember { mutableStateOf("") }
			// True only when the result is Ready and carries WRONG_PASSWORD. While a retry is
			// Loading, the flag is false, so the error styling clears until the new response
			// arrives.
			val isPasswordWrong = (if (deleteAccountState is Resource.Ready) deleteAccountState.data else null) == AuthenticationController.DeleteAccountResponse.WRONG_PASSWORD

			OutlinedTextField(
				value = passwordText,
				onValueChange = { passwordText = it },
				modifier = Modifier
					.fillMaxWidth()
					.heightIn(60.dp),
				label = { Text("Confirm password") },
				isError = isPasswordWrong,
				visualTransformation = PasswordVisualTransformation(),
				keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
				singleLine = true,
				colors = OutlinedTextFieldDefaults.colors()
			)

			// The incorrect-password caption appears and disappears together with the field's
			// isError state.
			if (isPasswordWrong) {
				Text(
					text = stringResource(R.string.incorrect_password),
					color = MaterialTheme.colorScheme.error,
					style = refTypography.captionRegular,
					modifier = Modifier.padding(top = brisariaSpacing.XXS)
				)
			}

			// This styled Text acts as the destructive button. Its background switches from the
			// error colour to the outline colour while the request is Loading.
			Text(
				text = stringResource(R.string.delete_first_capital),
				color = MaterialTheme.colorScheme.surface,
				style = refTypography.labelLarge,
				modifier = Modifier
					.fillMaxWidth()
					.padding(top = brisariaSpacing.small)
					.clip(shape = brisariaShapes.medium)
					.clickable {
						// Sends the password and feedback as they stand at the moment of the
						// click. The outcome returns only through deleteResult, which this
						// composable observes above.
						viewModel.deleteAccount(passwordText, feedbackText)
					}
					.background(
						color = if (deleteAccountState is Resource.Loading) {
							MaterialTheme.colorScheme.outline
						} else {
							MaterialTheme.colorScheme.error
						}
					)
					.padding(brisariaSpacing.small),
				textAlign = TextAlign.Center
			)

			// Draws an outlined button by layering backgrounds. The onSurface background followed
			// by 1.dp padding forms the border, and a second clip and surface background fill the
			// inside. The inner padding of small minus 1.dp plus the 1.dp border gives the same
			// total inset as the delete button, so both buttons end up the same height.
			Text(
				text = stringResource(R.string.cancel),
				color = MaterialTheme.colorScheme.onSurface,
				style = refTypography.labelLarge,
				modifier = Modifier
					.fillMaxWidth()
					.padding(top = brisariaSpacing.small)
					.clip(shape = brisariaShapes.medium)
					.clickable {
						// Cancelling only dismisses the screen; it does not reset or stop any
						// request in progress.
						onDeleteScreenDissmissedCallback(false)
					}
					.background(color = MaterialTheme.colorScheme.onSurface)
					.padding(1.dp)
					.clip(shape = brisariaShapes.medium)
					.background(
						color = if (deleteAccountState is Resource.Loading) {
							MaterialTheme.colorScheme.outline
						} else {
							MaterialTheme.colorScheme.surface
						}
					).padding(brisariaSpacing.small - 1.dp),
				textAlign = TextAlign.Center
			)

			// Checked during composition. When the result becomes Ready with SUCCESS, the callback
			// is invoked once with true.
			val deleteSucceeded = (if (deleteAccountState is Resource.Ready) deleteAccountState.data else null) == AuthenticationController.DeleteAccountResponse.SUCCESS
			// Keying on the boolean means that repeated recompositions with the same SUCCESS
			// result do not restart the effect. A later change back to false runs the effect
			// without calling the callback.
			LaunchedEffect(deleteSucceeded) {
				if (deleteSucceeded) {
					onDeleteScreenDissmissedCallback.invoke(true)
				}
			}
		}
	}
}
