/*
 * Launches a collector of the controller's captures that forwards each state to the view model,
 * then flags a first load and requests more captures.
 */
package app.brisaria.android.presentation.homepage

import app.brisaria.android.domain.controller.capture.CaptureController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@Suppress("ktlint:standard:function-naming")
internal fun initCapturesAction(
	scope: CoroutineScope,
	model: HomepageViewModel,
	captureController: CaptureController,
) {
	with(scope) {
		launch {
			// collectLatest cancels a handler still running when a newer value arrives.
			captureController.captures.collectLatest { capturesResource ->
				when (capturesResource) {
					CaptureController.CapturesResource.Initializing -> model.handleCapturesCollectedInitializing()
					is CaptureController.CapturesResource.Ready -> model.handleCapturesCollected(capturesResource.result)
				}
			}
		}
		model.isFirstLoad = true
		model.loadMoreCaptures()
	}
}
