/*
 * Backs a dialog for changing or removing the profile picture. The UI reads uiState and calls
 * show, hide, submitImage, removeImage and the dialog-dismiss methods. Each network action first
 * checks connectivity, which raises or clears the no-internet flag. It then launches in
 * viewModelScope, sets isLoading and calls ProfileController.updateProfilePicture on the IO
 * dispatcher with a Base64 string. The Error or Success result is mapped back into uiState, and on
 * success the dialog is hidden and the matching constructor callback runs.
 */
package app.brisaria.android.presentation.profile.edit.picture

import android.app.Application
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.brisaria.android.common.java.asMutable
import app.brisaria.android.domain.controller.profile.ProfileController
import app.brisaria.android.domain.controller.profile.ProfileControllerImpl
import app.brisaria.android.old.activity.Utils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The callbacks are invoked from viewModelScope after a successful update, so they run on the main
 * thread. profileController defaults to ProfileControllerImpl unless another implementation is
 * passed.
 */
class EditProfilePictureViewModel(
    application: Application,
    val onProfilePictureUpdated: () -> Unit,
    val onProfilePictureRemoved: () -> Unit,
    private val profileController: ProfileController = ProfileControllerImpl
) : AndroidViewModel(application) {

    /**
     * Single source of UI state. Every writer copies the current value and changes only the fields
     * it names, so flags set elsewhere, such as isNoInternetErrorDialog, survive.
     */
    val uiState: StateFlow<EditUserProfileUiState> = MutableStateFlow(EditUserProfileUiState())

    fun show() {
        // Opening also clears isLoading so a stale spinner does not carry over; error flags are
        // left as they are.
        uiState.asMutable().value = uiState.value.copy(isShown = true, isLoading = false)
    }

    fun hide() {
        uiState.asMutable().value = uiState.value.copy(isShown = false, isLoading = false)
    }

    /**
     * Resolves a content Uri to file paths through the MediaStore DATA column of each row the
     * query returns, then reads the first file fully into memory. For a cursor with two rows, two
     * File entries are collected but only the first is read. Any exception, such as a missing
     * column or an unreadable file, propagates to submitImage, which turns it into an empty array.
     */
    private suspend fun getImageBytes(uri: Uri): ByteArray {
        val imageList: MutableList<File> = ArrayList()
        val resolver = getApplication<Application>().contentResolver
        val cursor = resolver.query(uri, null, null, null, null)
        cursor?.use {
            val column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
            while (cursor.moveToNext()) {
                imageList.add(File(cursor.getString(column_index)))
            }
        }

        // Stays empty when the query gives no cursor or no rows. The caller then shows an error
        // dialog instead of uploading.
        var data = ByteArray(0)

        if (imageList.isNotEmpty()) {
            // Select only first file
            val file = imageList[0]
            data = file.readBytes()
        }

        return data
    }

    /**
     * When offline this only raises the no-internet flag and returns without touching isLoading.
     */
    fun submitImage(uri: Uri) {
        if (validateInternetConnection()) {
            viewModelScope.launch {
                // The empty-image branch, the error branch and the success branch below reset this
                // flag.
                uiState.asMutable().value = uiState.value.copy(isLoading = true)

                // The query and the file read run on IO. A thrown exception is folded into the
                // same empty result as a missing row, so both end in the generic error dialog with
                // no message.
                val bytes = withContext(Dispatchers.IO) {
                    try {
                        getImageBytes(uri)
                    } catch (e: Exception) {
                        ByteArray(0)
                    }
                }

                if (bytes.isEmpty()) {
                    uiState.asMutable().value =
                        uiState.value.copy(isLoading = false, isErrorDialog = true)
                    return@launch
                }

                // Flag 0 is Base64.DEFAULT.
                val result = withContext(Dispatchers.IO) {
                    profileController.updateProfilePicture(
                        Base64.encodeToString(bytes, 0)
                    )
                }

                // Error keeps the dialog open and shows the controller's message. Success closes
                // the dialog before invoking the callback, so the caller already sees it hidden.
                when (result) {
                    is ProfileController.ProfileResponse.Error -> uiState.asMutable().value =
                        uiState.value.copy(
                            isLoading = false,
                            isErrorDialog = true,
                            errorDialogMessage = result.errorMessage
                        )
                    is ProfileController.ProfileResponse.Success -> {
                        uiState.asMutable().value =
                            uiState.value.copy(
                                isShown = false,
                                isLoading = false,
                                isErrorDialog = false
                            )
                        onProfilePictureUpdated.invoke()
                    }
                }
            }
        }
    }

    /**
     * Same flow for a File that is already available. Here the bytes are read inside the IO block,
     * without the empty check or the exception handling of the Uri variant.
     */
    fun submitImage(image: File) {
        if (validateInternetConnection()) {
            viewModelScope.launch {
                uiState.asMutable().value = uiState.value.copy(isLoading = true)

                val result = withContext(Dispatchers.IO) {
                    profileController.updateProfilePicture(
                        Base64.encodeToString(image.readBytes(), 0)
                    )
                }

                when (result) {
                    is ProfileController.ProfileResponse.Error -> uiState.asMutable().value =
                        uiState.value.copy(
                            isLoading = false,
                            isErrorDialog = true,
                            errorDialogMessage = result.errorMessage
                        )
                    is ProfileController.ProfileResponse.Success -> {
                        uiState.asMutable().value =
                            uiState.value.copy(
                                isShown = false,
                                isLoading = false,
                                isErrorDialog = false
                            )
                        onProfilePictureUpdated.invoke()
                    }
                }
            }
        }
    }

    fun removeImage() {
        if (validateInternetConnection()) {
            viewModelScope.launch {
                uiState.asMutable().value = uiState.value.copy(isLoading = true)

                val result = withContext(Dispatchers.IO) {
                    // Removal sends the Base64 encoding of an empty array through the same update
                    // call. On success it runs onProfilePictureRemoved instead of
                    // onProfilePictureUpdated.
                    profileController.updateProfilePicture(Base64.encodeToString(ByteArray(0), 0))
                }

                when (result) {
                    is ProfileController.ProfileResponse.Error -> uiState.asMutable().value =
                        uiState.value.copy(
                            isLoading = false,
                            isErrorDialog = true,
                            errorDialogMessage = result.errorMessage
                        )
                    is ProfileController.ProfileResponse.Success -> {
                        uiState.asMutable().value =
                            uiState.value.copy(
                                isShown = false,
                                isLoading = false,
                                isErrorDialog = false
                            )
                        onProfilePictureRemoved.invoke()
                    }
                }
            }
        }
    }

    fun hideErrorDialog() {
        // Also nulls the message so that a later error without one does not show the old text.
        uiState.asMutable().value = uiState.value.copy(isErrorDialog = false, errorDialogMessage = null)
    }

    fun hideNoInternetErrorDialog() {
        uiState.asMutable().value = uiState.value.copy(isNoInternetErrorDialog = false)
    }

    /**
     * Both branches write the flag, so a successful check hides a no-internet dialog left from an
     * earlier attempt. Callers skip the whole action when this returns false.
     */
    private fun validateInternetConnection(): Boolean {
        val hasInternetConnection = Utils.isOnline(getApplication<Application>())
        if (!hasInternetConnection) {
            uiState.asMutable().value = uiState.value.copy(isNoInternetErrorDialog = true)
        } else {
            uiState.asMutable().value = uiState.value.copy(isNoInternetErrorDialog = false)
        }

        return hasInternetConnection
    }

    /**
     * Immutable snapshot rendered by the dialog. errorDialogMessage stays null for the empty-image
     * error, which has no server message.
     */
    data class EditUserProfileUiState(
        val isShown: Boolean = false,
        val isLoading: Boolean = false,
        val isErrorDialog: Boolean = false,
        val errorDialogMessage: String? = null,
        val isNoInternetErrorDialog: Boolean = false
    )

    class Factory(
        private val application: Application,
        private val onProfilePictureUpdated: () -> Unit,
        private val onProfilePictureRemoved: () -> Unit
    ) : ViewModelProvider.AndroidViewModelFactory(application) {
        /**
         * Returns this view model for any requested class, built with the default controller and
         * the two stored callbacks.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T
            = EditProfilePictureViewModel(application, onProfilePictureUpdated, onProfilePictureRemoved) as T
    }
}
