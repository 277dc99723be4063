/*
 * Decides whether and how to pass sequence uploads to the SDK upload manager. Manual uploads are
 * checked first against whether the user has answered the automatic-upload question, then against
 * Wi-Fi state and the Wi-Fi-only preference. When a check blocks the upload, the matching dialog
 * StateFlow is set to true and NONE is returned; the UI then answers through grantAutoUpload,
 * uploadOnCell or uploadWhenWiFiAvailable, which clear the dialog. Every upload path needs a ready
 * signed-in user and first resets failed sequences. The cellular choice is a one-shot flag used up
 * by the next immediate upload.
 */
package app.brisaria.android.old.upload

import android.app.Application
import android.content.SharedPreferences

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager

import app.brisaria.android.common.device.wifi.WifiUtils
import app.brisaria.android.common.java.asMutable
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.common.model.network.Resource
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.domain.controller.organization.OrganizationControllerImpl
import app.brisaria.android.domain.model.user.User

import com.brisaria.sdk.BrisariaSdk
import com.brisaria.sdk.metadata.MAPUser
import com.brisaria.sdk.sequence.MAPSequence
import com.brisaria.sdk.sequence.MAPSequenceUploadStatus
import com.brisaria.sdk.upload.BrisariaUploadManager
import com.brisaria.sdk.upload.UploadParams

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

abstract class UploadViewModel(application: Application) : AndroidViewModel(application) {
    // Set once the user has chosen to upload over a cellular connection
    private var oneTimeUploadOnCellAsked = false

    private val uploadManager: BrisariaUploadManager = BrisariaSdk.getUploadManager()
    /**
     * Read again on every access, so preference changes made elsewhere take effect without
     * reloading.
     */
    private val prefs: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(getApplication())

    private val automaticUploadGranted: Boolean
        get() = prefs.getBoolean("pref_automatic_upload", false)

    /**
     * Either a stored answer version or an existing grant counts as asked; grantAutoUpload writes
     * both keys, so after any answer this stays true.
     */
    private val automaticUploadAsked: Boolean
        get() = prefs.contains("pref_automatic_upload_asked_version") || automaticUploadGranted
    private val wifiOnlyFlag: Boolean
        get() = prefs.getBoolean("pref_key_upload_wifi_only", true)
    private val wifiConnected: Boolean
        get() = WifiUtils.hasWifiConnection(getApplication())
    /**
     * Null unless the current user flow holds Resource.Ready; each upload path then returns
     * without calling the upload manager.
     */
    private val mapUser: MAPUser?
        get() = ((AuthenticationControllerImpl.currentUserFlow.value as? Resource.Ready<*>)?.data as User?)?.toMapUser()

    val wifiOnlyDialog: StateFlow<Boolean> = MutableStateFlow(false)
    val automaticUploadDialog: StateFlow<Boolean> = MutableStateFlow(false)
    val noNetworkDialog: StateFlow<Boolean> = MutableStateFlow(false)

    /**
     * The unanswered automatic-upload question is checked before connectivity. Example: question
     * answered, on cellular, Wi-Fi-only true, no one-time choice, so the Wi-Fi dialog is raised
     * and NONE is returned.
     */
    fun upload(sequenceList: List<MAPSequence>): UploadRequestStatus {
        if (!automaticUploadAsked) {
            viewModelScope.launch {
                automaticUploadDialog.asMutable().emit(true)
            }
        } else if (wifiConnected || !wifiOnlyFlag || oneTimeUploadOnCellAsked) {
            return uploadWithoutChecks(sequenceList)
        } else {
            viewModelScope.launch {
                wifiOnlyDialog.asMutable().emit(true)
            }
        }
        return UploadRequestStatus.NONE
    }

    fun checkAutomaticUpload(sequenceList: List<MAPSequence>) {
        // Does nothing without a grant or without a ready user; the third UploadParams argument
        // follows the Wi-Fi-only preference.
        if (!automaticUploadGranted) return

        uploadManager.uploadSequences(
            mapUser ?: return,
            OrganizationControllerImpl.currentMapOrg,
            sequenceList,
            UploadParams(false, false, wifiOnlyFlag, false, 0),
        )
    }

    fun grantAutoUpload(granted: Boolean): UploadRequestStatus {
        BrisariaLogger.i(TAG, "Automatic upload granted $granted")
        PreferenceManager.getDefaultSharedPreferences(getApplication()).edit()
            .putBoolean("pref_automatic_upload", granted)
            .putString("pref_automatic_upload_asked_version", "0")
            .apply()
        dismissAutomaticUploadsDialog()

        return if (granted) UploadRequestStatus.SCHEDULED else UploadRequestStatus.NONE
    }

    /**
     * Unlike the immediate path, the third UploadParams argument is fixed to true here and
     * SCHEDULED is returned.
     */
    fun uploadWhenWiFiAvailable(sequenceList: List<MAPSequence>): UploadRequestStatus {
        dismissWifiOnlyDialog()
        resetFailedSequences(sequenceList)

        uploadManager.uploadSequences(
            mapUser ?: return UploadRequestStatus.NONE,
            OrganizationControllerImpl.currentMapOrg,
            sequenceList,
            UploadParams(false, false, true, false, 0),
        )
        return UploadRequestStatus.SCHEDULED
    }

    fun dismissNoNetwork() {
        viewModelScope.launch {
            noNetworkDialog.asMutable().emit(false)
        }
    }

    fun dismissWifiOnlyDialog() {
        // Because this clears the cellular choice, uploadOnCell must call it before setting the
        // flag.
        oneTimeUploadOnCellAsked = false

        viewModelScope.launch {
            wifiOnlyDialog.asMutable().emit(false)
        }
    }

    fun dismissAutomaticUploadsDialog() {
        viewModelScope.launch {
            automaticUploadDialog.asMutable().emit(false)
        }
    }

    fun uploadOnCell(sequenceList: List<MAPSequence>): UploadRequestStatus {
        dismissWifiOnlyDialog()
        oneTimeUploadOnCellAsked = true
        return uploadWithoutChecks(sequenceList)
    }

    private fun uploadWithoutChecks(sequenceList: List<MAPSequence>): UploadRequestStatus {
        resetFailedSequences(sequenceList)
        uploadManager.uploadSequences(
            mapUser ?: return UploadRequestStatus.NONE,
            OrganizationControllerImpl.currentMapOrg,
            sequenceList,
            UploadParams(true, false, wifiOnlyFlag && !oneTimeUploadOnCellAsked, false, 0),
        )
        // Reset so the cellular choice covers only this one upload.
        oneTimeUploadOnCellAsked = false
        return UploadRequestStatus.STARTED
    }

    companion object {
        private val TAG = UploadViewModel::class.java.simpleName

        enum class UploadRequestStatus {
            NONE,
            SCHEDULED,
            STARTED,
        }

        /**
         * Only FAILED sequences change: each is moved back to SCHEDULED with its retry count set
         * to zero, and all others are left untouched.
         */
        private fun resetFailedSequences(sequences: List<MAPSequence>) {
            sequences.filter { it.status.uploadStage == MAPSequenceUploadStatus.UploadStage.FAILED }
                .forEach {
                    it.status.updateUploadStage(MAPSequenceUploadStatus.UploadStage.SCHEDULED)
                    it.status.retriesCounter = 0
                }
        }
    }
}
