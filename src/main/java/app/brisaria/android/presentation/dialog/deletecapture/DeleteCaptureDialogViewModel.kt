/*
 * Drives a delete-capture confirmation dialog. A caller first calls show() with the capture and
 * two callbacks, which stores them and sets isShown to true. The dialog then reports the user's
 * choice through delete() or dontDelete(), and both end by hiding it. delete() removes the capture
 * through a controller that the init block collects from a provider flow. That lateinit field must
 * be assigned before delete() runs with a capture, or Kotlin throws on access.
 */
package app.brisaria.android.presentation.dialog.deletecapture

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import app.brisaria.android.common.java.asMutable
import app.brisaria.android.data.captures.local.CaptureSequence
import app.brisaria.android.domain.controller.MLYControllerProvider
import app.brisaria.android.domain.controller.settings.SettingsControllerImpl

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.brisaria.sdk.controler.MLYCaptureController

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeleteCaptureDialogViewModel(application: Application) : AndroidViewModel(application) {

    private val settingsController = SettingsControllerImpl.getInstance()
    /**
     * Null until show() is called; in that case delete() skips the controller call but still runs
     * any stored callback.
     */
    private var capture: CaptureSequence? = null
    private var deleteCallback: (() -> Unit)? = null
    private var notDeleteCallback: (() -> Unit)? = null
    lateinit var mapSequencesController: MLYCaptureController

    init {
        viewModelScope.launch {
            // collectLatest reassigns on every emission, so delete() uses the most recently
            // emitted controller.
            MLYControllerProvider.provideMLYCaptureController().collectLatest {
                mapSequencesController = it
            }
        }
    }

    // Exposed read-only; updated through asMutable() on the same instance
    val uiState: StateFlow<DeleteCaptureDialogUiState> = MutableStateFlow(DeleteCaptureDialogUiState())

    fun delete() {
        // Deletion runs asynchronously and the callback runs once it is done; hide() runs right away.
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                capture?.let {
                    mapSequencesController.deleteCapture(it.id)
                }
            }
            // Runs back on viewModelScope's main dispatcher, only after the IO deletion has
            // returned.
            deleteCallback?.invoke()
        }
        hide()
    }

    fun dontDelete() {
        notDeleteCallback?.invoke()
        hide()
    }

    fun show(
        capture: CaptureSequence,
        deleteCallback: () -> Unit,
        dontDeleteCallback: () -> Unit,
    ) {
        this.capture = capture
        this.deleteCallback = deleteCallback
        this.notDeleteCallback = dontDeleteCallback

        // Calling show() while already shown replaces the stored capture and callbacks. It emits
        // nothing new, because StateFlow skips equal values.
        uiState.asMutable().value = uiState.value.copy(isShown = true)
    }

    private fun hide() {
        uiState.asMutable().value = uiState.value.copy(isShown = false)
    }

    @DataClassGenerate(
        equalsHashCode = Mode.KEEP,
        toString_uniqueJvmName = Mode.OMIT
    )
    data class DeleteCaptureDialogUiState(val isShown: Boolean = false)

    class Factory(private val application: Application) : ViewModelProvider.AndroidViewModelFactory(application) {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Ignores modelClass and always builds this view model, so the cast only holds when
            // this type is requested.
            return DeleteCaptureDialogViewModel(application = application) as T
        }
    }

}
