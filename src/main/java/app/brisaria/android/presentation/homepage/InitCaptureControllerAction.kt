/*
 * Replaces the view model's capture controller with a new CaptureControllerImpl around the given
 * MLYCaptureController when the current one wraps a different one. The new controller serves the
 * current user, enables local source and upload, and reads the SD card setting at call time.
 */
package app.brisaria.android.presentation.homepage

import app.brisaria.android.common.java.asMutable
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.domain.controller.capture.CaptureControllerImpl

import com.brisaria.sdk.controler.MLYCaptureController

@Suppress("ktlint:standard:function-naming")
internal fun initCaptureControllerAction(
	model: HomepageViewModel,
	mlyCaptureController: MLYCaptureController,
) {
	// A current controller of any other type is kept as it is.
	if (model.captureController.value is CaptureControllerImpl &&
		(model.captureController.value as CaptureControllerImpl).mlyCaptureController != mlyCaptureController
	) {
		// An empty userId is passed as null.
		model.captureController.asMutable().value =
			CaptureControllerImpl.Factory.create(
				userId = model.userId.takeIf { it.isNotEmpty() },
				isCurrentUser = true,
				tokenProvider = AuthenticationControllerImpl,
				isLocalSourceEnabled = true,
				isUploadEnabled = true,
				useSDCard = model.settingsController.useSdCard.value as Boolean,
				mlyCaptureController = mlyCaptureController,
			)
	}
}
