package app.brisaria.android.presentation.profile

import app.brisaria.android.common.java.asMutable
import app.brisaria.android.domain.model.profile.Profile

class ProfileInitCollector(
    private val model: ProfileViewModel,
) {
  suspend operator fun invoke(cachedProfiles: Map<String, Profile>) {
    // Profiles are looked up by the model's username; with no cached entry, the UI state and
    // capture controller stay untouched.
    val cachedProfile = cachedProfiles[model.username]
    if (cachedProfile != null) {
      // Missing distance or image counts are shown as zero.
      model.uiState.asMutable().value =
          model.uiState.value.copy(
              isLoggedInUser = false,
              username = cachedProfile.name,
              profileKey = cachedProfile.key,
              profileImageUrl = cachedProfile.avatarURL,
              distance = cachedProfile.distance ?: 0.0,
              imageCount = cachedProfile.images ?: 0,
              about = cachedProfile.about,
              memberSince = cachedProfile.memberSince,
          )
      model.initCaptureController(cachedProfile.key)
    }
  }
}
