/*
 * Tracks which screen is showing and decides whether the rate dialog may appear, publishing the
 * result as a StateFlow. The UI reports each screen change through updateScreen. The dialog can
 * turn on only at HOMEPAGE, once CAMERA has been reported at least once and the controller allows
 * it. rateUs and rateNotNow pass the user's choice to the controller and hide the dialog.
 */
package app.brisaria.android.presentation.rater

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.brisaria.android.domain.controller.profile.ProfileControllerImpl
import app.brisaria.android.domain.controller.rater.RaterController
import app.brisaria.android.domain.controller.rater.RaterControllerImpl
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class RateDialogViewModel(application: Application, private val raterController: RaterController) : AndroidViewModel(application) {

	enum class Screens(val tag: String?) {
		NONE(null),
		CAMERA("Camera"),
		HOMEPAGE("Homepage")
	}

	/**
	 * Set when CAMERA is reported and never cleared, so it stays true for the rest of this
	 * ViewModel's life.
	 */
	private var hasCameraScreenBeenVisited = false

	data class RateDialogUiState(
		val isRateDialogShown: Boolean = false,
		val currentScreen: Screens = Screens.NONE
	)

	private val _uiState = MutableStateFlow(RateDialogUiState())
	val uiState: StateFlow<RateDialogUiState> = _uiState

	fun updateScreen(screen: Screens) {
		when (screen) {
			Screens.NONE ->
				_uiState.value = _uiState.value.copy(
					isRateDialogShown = false
				)

			Screens.CAMERA -> {
				hasCameraScreenBeenVisited = true
				_uiState.value = _uiState.value.copy(
					isRateDialogShown = false // don't show rate Popup while on Camera
				)
			}

			// Example: if HOMEPAGE is reported before any CAMERA, the dialog stays hidden even
			// when the controller allows it.
			Screens.HOMEPAGE ->
				_uiState.value = _uiState.value.copy(
					isRateDialogShown = raterController.allowedToShowDialog && hasCameraScreenBeenVisited
				)
		}
	}

	fun rateUs() {
		raterController.rateUsClicked()
		_uiState.value = _uiState.value.copy(
			isRateDialogShown = false
		)
	}

	fun rateNotNow() {
		raterController.notNowClicked()
		_uiState.value = _uiState.value.copy(
			isRateDialogShown = false
		)
	}

	class Factory(private val application: Application) : ViewModelProvider.AndroidViewModelFactory(application) {

		@Suppress("UNCHECKED_CAST")
		override fun <T : ViewModel> create(modelClass: Class<T>): T {
			return RateDialogViewModel(
				application, RaterControllerImpl(
					ProfileControllerImpl, application
				)
			) as T
		}
	}
}
