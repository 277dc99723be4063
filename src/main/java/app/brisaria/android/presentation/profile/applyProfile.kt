/*
 * Copies a loaded profile into the UI state, clears the loading flag and then sets up the capture
 * controller for the profile's key; a null profile changes nothing.
 */
package app.brisaria.android.presentation.profile

import app.brisaria.android.common.java.asMutable
import app.brisaria.android.domain.model.profile.Profile

internal suspend fun app.brisaria.android.presentation.profile.ProfileViewModel.applyProfile(profile: Profile?) {
   if (profile != null) {
      val flow = this.uiState.asMutable()
      val local = this.uiState.value
      val name = profile.name
      val key = profile.key
      val about = profile.about
      val memberSince: Long? = profile.memberSince
      val avatarURL = profile.avatarURL
      val distance: Double? = profile.distance
      val images: Int? = profile.images
      // A missing distance or image count shows as 0.0 or 0, while a missing join date stays null.
      flow.value = local.copy(
         isLoading = false,
         userName = name,
         userId = key,
         userAvatarUrl = avatarURL,
         userDistance = distance ?: 0.0,
         userImageCount = images ?: 0,
         userAbout = about,
         userJoinDate = memberSince
      )
      this.initCaptureController(profile.key)
   }
}
