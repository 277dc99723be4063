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
	// Rebuilds only when the current controller is a CaptureControllerImpl wrapping a different
	// SDK controller; any other controller type is left in place.
	if (model.captureController.value is CaptureControllerImpl &&
		(model.captureController.value as CaptureControllerImpl).mlyCaptureController != mlyCaptureController
	) {
		// An empty userId is passed as a null lastUserName.
		model.captureController.asMutable().value =
			CaptureControllerImpl.Factory.create(
				lastUserName = model.userId.takeIf { it.isNotEmpty() },
				isDemoEnabled = true,
				accessTokenProvider = AuthenticationControllerImpl,
				isPersistEnabled = true,
				isUri2TrackEnabled = true,
				isSecondarySdCardEnabled = model.settingsController.useSdCard.value as Boolean,
				mlyCaptureController = mlyCaptureController,
			)
	}
}
