/*
 * Builds a capture controller for one user, stores it on the view model and then starts loading
 * its captures.
 */
package app.brisaria.android.presentation.profile

import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.domain.controller.capture.CaptureControllerImpl
import app.brisaria.android.domain.model.authentication.AccessTokenProvider
import com.brisaria.sdk.controler.MLYCaptureController

internal suspend fun app.brisaria.android.presentation.profile.ProfileViewModel.applyCaptureController(
   userId: String,
   controller: MLYCaptureController
) {
   val it: AccessTokenProvider = AuthenticationControllerImpl
   // An empty userId goes in as null; the SD card setting is read once here, so later changes to
   // it do not reach this controller.
   val newController = CaptureControllerImpl.Factory.create(
      if (userId.length > 0) userId else null,
      this.isCurrentUser,
      it,
      this.isCurrentUser,
      false,
      this.settingsController.useSdCard.value,
      controller
   )
   this.captureController = newController
   this.initCaptures()
}
