/*
 * Starts uploading a single capture for the signed-in user, passing the current organization, the
 * wifi-only flag and the SD card setting to the upload manager.
 */
package app.brisaria.android.presentation.camera.viewmodel

import app.brisaria.android.common.network.common.Resource
import app.brisaria.android.domain.controller.MLYControllerProvider
import app.brisaria.android.domain.controller.organization.OrganizationControllerImpl
import app.brisaria.android.domain.model.user.User

import com.brisaria.sdk.controler.MLYCaptureController
import com.brisaria.sdk.upload.UploadParams

/**
 * If the current user flow is not Ready, or its user has no asMapUser value, the upload is skipped
 * silently and no error is reported.
 */
internal suspend fun CameraScreenViewModel.uploadCapture(captureId: String) {
    // Ensure the user is logged before starting upload
    (authController.currentUserFlow.value as? Resource.Ready<User>)?.data?.asMapUser?.let { user ->
        uploadManager.uploadSequences(
            user = user,
            org = OrganizationControllerImpl.currentMapOrg,
            captureIdsToUpload = listOf(captureId),
            uploadParams = UploadParams(
                false,
                onWifi = wifiOnlyFlag
            ),
            captureController = MLYControllerProvider.provideMLYCaptureController().value as MLYCaptureController,
            useSDCard = settingsController.useSdCard.value
        )
    }
}
