/*
 * Copies the cached profile matching the model's username into the screen's UI state, then starts
 * the capture controller with that profile's key; if the cache has no entry for the username,
 * nothing happens.
 */
package app.brisaria.android.presentation.profile

import app.brisaria.android.common.java.asMutable
import app.brisaria.android.domain.model.profile.Profile

class ProfileInitCollector(
    private val model: ProfileViewModel,
) {
  suspend operator fun invoke(cachedProfiles: Map<String, Profile>) {
    val cachedProfile = cachedProfiles[model.username]
    if (cachedProfile != null) {
      // A cache hit clears isLoading; a null distance becomes 0.0 and a null image count becomes
      // 0.
      model.uiState.asMutable().value =
          model.uiState.value.copy(
              isLoading = false,
              userName = cachedProfile.name,
              userId = cachedProfile.key,
              userAvatarUrl = cachedProfile.avatarURL,
              userDistance = cachedProfile.distance ?: 0.0,
              userImageCount = cachedProfile.images ?: 0,
              userAbout = cachedProfile.about,
              userJoinDate = cachedProfile.memberSince,
          )
      model.initCaptureController(cachedProfile.key)
    }
  }
}
