/*
 * Declares the contract for loading and editing user profiles: the current profile and a map of
 * cached profiles are exposed as StateFlows, and each suspend operation reports its outcome
 * through a sealed Success/Error type. Email changes pass a nonce, and emailUpdateIntentNonce is a
 * mutable property that can hold one between calls.
 */
package app.brisaria.android.domain.controller.profile

import app.brisaria.android.domain.controller.ParentController
import app.brisaria.android.domain.model.profile.Profile
import kotlinx.coroutines.flow.StateFlow

interface ProfileController: ParentController {
	val profileFlow: StateFlow<Profile?>
	val cachedProfilesFlow: StateFlow<Map<String,Profile>>

	/**
	 * currentUser defaults to false, so callers must opt in explicitly.
	 */
	suspend fun loadProfileData(accessToken: String, userName: String, currentUser: Boolean = false):ProfileResponse

	suspend fun updateEmail(email: String): EmailUpdateResponse

	suspend fun updateProfilePicture(image: String) : ProfileResponse

	suspend fun updateProfileData(
		username: String? = null,
		description: String? = null
	) : ProfileUpdateResponse

	/**
	 * Unlike the other email operations, this one may return null instead of a response.
	 */
	suspend fun confirmEmailForUser(email: String, nonce: String) : EmailUpdateResponse?

	suspend fun verifyUpdatedEmail(nonce: String): EmailUpdateResponse
	var emailUpdateIntentNonce : String?

	sealed class ProfileResponse {
		data class Success(
			val profile: Profile
		) : ProfileResponse()

		// An errorCode of -1 is the default when no code is supplied.
		data class Error(
			val errorCode: Int = -1,
			val errorMessage: String? = null
		) : ProfileResponse()
	}

	sealed class ProfileUpdateResponse {
		data class Success(
			val username: String,
			val description: String,
		) : ProfileUpdateResponse()

		data class Error(
			val errorCode: Int = -1,
			val errorMessage: String? = null
		) : ProfileUpdateResponse()
	}

	sealed class EmailUpdateResponse {
		data object Success : EmailUpdateResponse() {
			override fun toString(): String {
				return "Success"
			}
		}

		data class Error(
			val errorMessage: String? = null
		) : EmailUpdateResponse()
	}
}
