/*
 * Builds the editable capture handler by passing the scan directories, sequence controller and
 * application scope straight to the local implementation, returned only as the domain interface.
 */
package app.brisaria.android.data.captures

import app.brisaria.android.data.captures.local.EditableCaptureHandlerImpl
import app.brisaria.android.domain.model.capture.EditableCaptureHandler
import com.brisaria.sdk.internal.utils.MapSequencesController
import java.io.File
import kotlinx.coroutines.CoroutineScope

object EditableCaptureHandlerProvider {
    fun provideEditableCaptureHandler(
        directoriesToScan: List<File>,
        mapSequencesController: MapSequencesController,
        applicationScope: CoroutineScope,
    ): EditableCaptureHandler {
        // Each call creates a new instance; nothing is cached here.
        return EditableCaptureHandlerImpl(
            directoriesToScan,
            mapSequencesController,
            applicationScope,
        )
    }
}
