package app.brisaria.android.presentation.camera.viewmodel

import kotlinx.coroutines.flow.collectLatest

private suspend fun CameraScreenViewModel.collectAutoSequenceStates() {
    // Suspends until cancelled; collectLatest cancels an unfinished emit when a newer state
    // arrives.
    deviceWrapper.autoSequenceState.collectLatest {
        emitAutoSequenceState(it)
    }
}
