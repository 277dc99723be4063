/*
 * Verifies an updated email address through the profile controller using the given nonce. It
 * stores SUCCESS in UI state only for a Success response and FAILURE for any other response.
 */
package app.brisaria.android.presentation.homepage

import app.brisaria.android.common.java.asMutable
import app.brisaria.android.domain.controller.profile.ProfileController
import app.brisaria.android.presentation.common.compose.IntentStatus

internal suspend fun HomepageViewModel.runVerifyUpdatedEmail(nonce: String) {
    val status = profileController.verifyUpdatedEmail(nonce)

    uiState.asMutable().value = uiState.value.copy(
        userEmailUpdated = if (status == ProfileController.EmailUpdateResponse.Success)
            IntentStatus.SUCCESS
        else IntentStatus.FAILURE
    )
}
