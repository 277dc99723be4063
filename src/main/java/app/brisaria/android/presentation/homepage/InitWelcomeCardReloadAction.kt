/*
 * Asks the view model's capture controller to reload; the given scope plays no part.
 */
package app.brisaria.android.presentation.homepage

import app.brisaria.android.domain.controller.capture.CaptureController
import kotlinx.coroutines.CoroutineScope

internal class InitWelcomeCardReloadAction(private val model: HomepageViewModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The controller is read at call time, so the instance held at that moment is reloaded.
        val controller: CaptureController = model.captureController.value
        controller.reload()
    }
}
