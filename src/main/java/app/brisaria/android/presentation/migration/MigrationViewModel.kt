/*
 * Moves captured images from file storage into a database once, and shows the UI whether this is
 * running and how far it has got. The nested factory builds the migration helper from the current
 * SD-card setting. It pairs an external image store with a file-based store over the same
 * directories. When the view model is created, it starts copying the helper's progress into a
 * state flow. It then either launches the migration and marks it running until it returns, or
 * records that none is needed.
 */
package app.brisaria.android.presentation.migration

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.brisaria.android.common.java.asMutable
import app.brisaria.android.domain.controller.settings.SettingsControllerImpl
import app.brisaria.android.old.StorageUtils
import app.brisaria.android.presentation.BrisariaApplication
import com.brisaria.sdk.controler.MLYCaptureMigrationHelper
import com.brisaria.sdk.internal.utils.storage.ImagesExternalStore
import com.brisaria.sdk.internal.utils.storage.ImagesFileBasedStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MigrationViewModel(application: Application, captureMigrationHelper: MLYCaptureMigrationHelper) :
    AndroidViewModel(application) {
    class Factory(private val application: Application) :
        ViewModelProvider.AndroidViewModelFactory(application) {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val settingsController = SettingsControllerImpl.getInstance()
            // The directories are resolved once here, so the file-based store and the helper scan
            // the same set.
            val imageFileDirectories =
                StorageUtils.getInstance().getImageFileDirectories(
                    BrisariaApplication.appContext,
                    settingsController.useSdCard.value
                )
            val captureMigrationHelper = MLYCaptureMigrationHelper(
                BrisariaApplication.appContext, listOf(
                    ImagesExternalStore(
                        BrisariaApplication.appContext,
                        settingsController.useSdCard.value
                    ),
                    ImagesFileBasedStore(
                        directoriesToScan = imageFileDirectories.directoriesToScan,
                        directoryToWrite = imageFileDirectories.directoryToWrite
                    )
                ),
                imageFileDirectories.directoriesToScan
            )
            // The cast is unchecked, hence the suppression; this view model is returned for any
            // requested modelClass.
            return MigrationViewModel(
                application,
                captureMigrationHelper
            ) as T
        }
    }

    data class MigrationUiState(
        val isMigrating: Boolean = false,
        val progress: Float = 0F
    )

    /**
     * Exposed as a read-only StateFlow; this class writes to it through asMutable.
     */
    val uiState: StateFlow<MigrationUiState> = MutableStateFlow(MigrationUiState())

    init {
        viewModelScope.launch {
            captureMigrationHelper.progress.collectLatest {
                // update copies the current state, so a progress change leaves isMigrating as it
                // is.
                uiState.asMutable().update { state ->
                    state.copy(progress = it)
                }
            }
        }
        if (captureMigrationHelper.needsMigration()) {
            uiState.asMutable().value = uiState.value.copy(
                isMigrating = true
            )
            // The IO dispatcher keeps the file and database work off the main thread; isMigrating
            // goes back to false only after migrateFromFileSystemToDatabase returns.
            viewModelScope.launch(Dispatchers.IO) {
                captureMigrationHelper.migrateFromFileSystemToDatabase()
                uiState.asMutable().update { state ->
                    state.copy(isMigrating = false)
                }
            }
        } else {
            uiState.asMutable().value = uiState.value.copy(
                isMigrating = false
            )
        }
    }
}
