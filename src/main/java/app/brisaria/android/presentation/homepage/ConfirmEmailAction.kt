/*
 * Sends the email and nonce to the profile controller for confirmation and stores SUCCESS or
 * FAILURE in the view model's emailConfirmation state.
 */
package app.brisaria.android.presentation.homepage

import app.brisaria.android.common.java.asMutable
import app.brisaria.android.domain.controller.profile.ProfileController
import app.brisaria.android.presentation.common.compose.IntentStatus

internal suspend fun confirmEmailAction(
	nonce: String,
	model: HomepageViewModel,
	email: String,
) {
	val response = model.profileController.confirmEmailForUser(email, nonce)
	model.uiState.asMutable().value =
		model.uiState.value.copy(
			emailConfirmation =
				if (response == ProfileController.EmailUpdateResponse.Success) {
					IntentStatus.SUCCESS
				} else {
					// Every response other than Success counts as a failure.
					IntentStatus.FAILURE
				},
		)
}
