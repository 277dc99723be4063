/*
 * Singleton that keeps the signed-in user's profile and a cache of profiles keyed by name, both
 * exposed as read-only state flows, and carries out profile and email changes through a server
 * facade. Loads go through ProfileFetcher, which hands each fetched profile back to updateCache. A
 * username or description edit patches the current profile locally once the server accepts it,
 * while a picture change reloads the whole profile. The email calls only map server responses into
 * result types and touch neither flow. updateCache is the one place that writes both flows.
 */
package app.brisaria.android.domain.controller.profile

import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.java.asMutable
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.common.network.retrofit.Error
import app.brisaria.android.common.network.retrofit.SafeException
import app.brisaria.android.common.network.retrofit.Success
import app.brisaria.android.data.BrisariaServerFacade
import app.brisaria.android.data.profile.ProfileFetcher
import app.brisaria.android.domain.controller.authentication.AuthenticationController
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.domain.model.authentication.Token
import app.brisaria.android.domain.model.profile.Profile
import app.brisaria.android.presentation.BrisariaApplication
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object ProfileControllerImpl : ProfileController {
    private const val TAG = "ProfileControllerImpl"
    private val profileFetcher: ProfileFetcher = ProfileFetcher()

    private val server = BrisariaServerFacade()
    override var emailUpdateIntentNonce: String? = null
    /**
     * Holds null until a current-user profile passes through updateCache. It is typed as a
     * StateFlow but backed by a MutableStateFlow, which updateCache writes through asMutable.
     */
    override val profileFlow: StateFlow<Profile?> = MutableStateFlow(null)

    /**
     * Keyed by profile name. Each write publishes a fresh map, because changing the held map in
     * place would not emit: a StateFlow skips a value equal to the current one.
     */
    override val cachedProfilesFlow: StateFlow<Map<String, Profile>> = MutableStateFlow(
        HashMap()
    )

    override suspend fun loadProfileData(
        accessToken: String,
        userName: String,
        currentUser: Boolean
    ): ProfileController.ProfileResponse =
        profileFetcher.loadProfileData(
            accessToken,
            userName,
            currentUser,
            BrisariaApplication.appContext
        ) {
            // The fetcher invokes this callback with the loaded profile. currentUser decides
            // whether that profile also replaces profileFlow.
            this.updateCache(it, currentUser)
        }

    /**
     * A null username or description keeps the existing value in the locally patched profile.
     */
    override suspend fun updateProfileData(
        username: String?,
        description: String?
    ): ProfileController.ProfileUpdateResponse {
        try {
            val response =
                server.updateUsernameAndDescription(
                    username,
                    description,
                    AuthenticationControllerImpl.accessToken
                )
            BrisariaLogger.d(
                TAG,
                "Update username and description response: $response"
            )
            // A transport Success still has to be inspected, since its body may hold data, a list
            // of errors, or neither.
            return when (response) {
                is Error -> {
                    ProfileController.ProfileUpdateResponse.Error(errorMessage = response.message)
                }

                is SafeException -> {
                    ProfileController.ProfileUpdateResponse.Error()
                }

                is Success -> {
                    val responseData = response.data.data?.usernameAndDescription
                    val responseError = response.data.errors?.firstOrNull()
                    // When the body holds both data and errors, the data branch wins.
                    if (responseData != null) {
                        val profile = profileFlow.value
                        // With no profile loaded, the server change is not mirrored locally, yet
                        // Success is still returned.
                        if (profile != null) {
                            // Example: username "ana" with description null gives name "ana" and
                            // keeps the old about text.
                            val newProfile = Profile(
                                username ?: profile.name,
                                profile.key,
                                profile.images,
                                profile.distance,
                                profile.memberSince,
                                description ?: profile.about,
                                profile.avatarURL,
                                profile.email,
                                profile.sequences,
                            )
                            updateCache(newProfile, true)
                        }

                        // A null description from the server is reported as an empty string.
                        ProfileController.ProfileUpdateResponse.Success(
                            responseData.username,
                            responseData.description ?: ""
                        )
                    } else if (responseError != null) {
                        BrisariaLogger.i(
                            TAG,
                            "Server Error code: ${responseError.code} message: ${responseError.message} description: ${responseError.description}"
                        )
                        // A server error without a code is reported with code -1.
                        ProfileController.ProfileUpdateResponse.Error(
                            responseError.code ?: -1,
                            responseError.description
                        )
                    } else {
                        BrisariaLogger.i(TAG, "Error, empty data in response")
                        ProfileController.ProfileUpdateResponse.Error()
                    }
                }
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so that a cancelled coroutine stops instead of being turned
            // into an Error result.
            if (e is CancellationException) throw e
            BrisariaLogger.i(TAG, "Exception while updating username and description", e)
            return ProfileController.ProfileUpdateResponse.Error()
        }
    }

    /**
     * Unlike updateProfileData, this has no try/catch, so exceptions from the server call reach
     * the caller.
     */
    override suspend fun updateProfilePicture(image: String): ProfileController.ProfileResponse {
        val response = server.updateUserProfileImage(
            image,
            AuthenticationControllerImpl.accessToken
        )
        BrisariaLogger.d(TAG, "Update user profile image response: $response")
        return when (response) {
            is Error -> ProfileController.ProfileResponse.Error(errorMessage = response.message)
            is SafeException -> ProfileController.ProfileResponse.Error()
            is Success -> {
                // After a successful upload, the profile is reloaded by the current user's name.
                // If no profile is loaded or it has no name, an Error is returned without
                // reloading.
                val userProfile =
                    this.profileFlow.value ?: return ProfileController.ProfileResponse.Error()
                val userName =
                    userProfile.name ?: return ProfileController.ProfileResponse.Error()

                // The reload's result is returned, and through updateCache it refreshes both
                // profileFlow and the cache.
                loadProfileData(AuthenticationControllerImpl.accessToken.value, userName, true)
            }
        }
    }

    override suspend fun updateEmail(email: String): ProfileController.EmailUpdateResponse {
        // Only a user token is accepted. With any other token kind, the call fails before a
        // request is sent.
        val accessToken = AuthenticationControllerImpl.accessToken as? Token.UserToken
            ?: return ProfileController.EmailUpdateResponse.Error("User token is not available")
        val response = server.requestEmailChange(email, accessToken)
        return if (response.isSuccessful) {
            ProfileController.EmailUpdateResponse.Success
        } else {
            ProfileController.EmailUpdateResponse.Error(response.message)
        }
    }

    /**
     * A null response from the server counts as a failure with the message "Unknown".
     */
    override suspend fun verifyUpdatedEmail(nonce: String): ProfileController.EmailUpdateResponse {
        val accessToken = AuthenticationControllerImpl.accessToken as? Token.UserToken
            ?: return ProfileController.EmailUpdateResponse.Error("User token is not available")
        val response = server.verifyEmailAfterEmailChangeRequest(nonce, accessToken)
        return if (response?.isSuccessful == true) {
            ProfileController.EmailUpdateResponse.Success
        } else {
            ProfileController.EmailUpdateResponse.Error(response?.message ?: "Unknown")
        }
    }

    override suspend fun confirmEmailForUser(
        email: String,
        nonce: String
    ): ProfileController.EmailUpdateResponse {
        // Spaces in the address are turned back into '+' characters
        val response = server.confirmEmailAfterSignUp(
            email.replace(" ", "+"),
            nonce,
            AuthenticationController.APP_TOKEN
        )

        return if (response?.isSuccessful == true) {
            ProfileController.EmailUpdateResponse.Success
        } else {
            ProfileController.EmailUpdateResponse.Error(response?.message ?: "Unknown")
        }
    }

    /**
     * Does nothing when the profile or its name is null. Otherwise it copies the cache, stores the
     * profile under its name, overwriting any entry with the same name, and publishes the copy.
     */
    fun updateCache(profile: Profile?, currentUser: Boolean) {
        val userName = profile?.name ?: return
        val newCache = HashMap(cachedProfilesFlow.value)

        newCache[userName] = profile
        cachedProfilesFlow.asMutable().value = newCache
        // For the current user, the profile also becomes profileFlow. Each non-null images,
        // distance or memberSince value is reported as an analytics property, with distance
        // converted to Float.
        if (currentUser) {
            profileFlow.asMutable().value = profile
            profile.images?.let { AnalyticsManager.analytics.setAccountImagesProperty(it) }
            profile.distance?.let { AnalyticsManager.analytics.setAccountKmsProperty(it.toFloat()) }
            profile.memberSince?.let { AnalyticsManager.analytics.setAccountAge(it) }
        }
    }
}
