/*
 * Routes each captures resource to the matching view model handler: the initializing handler, or
 * the collected handler with the ready result.
 */
package app.brisaria.android.presentation.profile

import app.brisaria.android.domain.controller.capture.CaptureController

internal suspend fun app.brisaria.android.presentation.profile.ProfileViewModel.applyCapturesResource(captures: CaptureController.CapturesResource) {
   when (captures) {
      CaptureController.CapturesResource.Initializing -> this.handleCapturesCollectedInitializing()
      is CaptureController.CapturesResource.Ready -> this.handleCapturesCollected(captures.result)
   }
}
