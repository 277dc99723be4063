/*
 * Keeps the list of locally captured sequences for the upload screen, along with the sequence and
 * image the user has selected. loadSequencesAsync first removes broken sequences from the default
 * capture folder on the IO dispatcher. It then lists what remains and publishes it newest first,
 * and loadingLiveData is true for the whole load. sequenceUpdated, updateSelectedSequence and
 * deleteSelectedSequence edit the list held in sequencesLiveData and post it again, so they do
 * nothing until a load has filled it. Decisions about the rate dialog are passed to a
 * RaterController.
 */
package app.brisaria.android.old.upload

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.domain.controller.authentication.AuthenticationController
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.domain.controller.organization.OrganizationControllerImpl
import app.brisaria.android.domain.controller.profile.ProfileControllerImpl
import app.brisaria.android.domain.controller.rater.RaterController
import app.brisaria.android.domain.controller.rater.RaterControllerImpl
import app.brisaria.android.domain.model.organization.Organization
import app.brisaria.android.old.StorageUtils
import app.brisaria.android.presentation.BrisariaApplication
import app.brisaria.android.presentation.rater.RateFeedback
import com.brisaria.sdk.BrisariaSdk
import com.brisaria.sdk.filemanager.MAPFileManager
import com.brisaria.sdk.sequence.MAPSequence
import com.brisaria.sdk.util.MAPSequenceGetterObserver
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SequencesViewModel(application: Application) : UploadViewModel(application) {
    companion object {
        private val TAG: String = SequencesViewModel::class.java.name
    }

    var onUploadRequested: Boolean = false
    val activeOrganization: StateFlow<Organization> =
        OrganizationControllerImpl.activeOrganization
    var selectedSequence: MutableLiveData<MAPSequence> = MutableLiveData<MAPSequence>()
    var selectedImage: MutableLiveData<File> = MutableLiveData<File>()
    private val storageUtils = StorageUtils.getInstance()
    private val rateController: RaterController =
        RaterControllerImpl(
            ProfileControllerImpl,
            application
        )

    val sequencesLiveData: MutableLiveData<MutableList<MAPSequence>> = MutableLiveData<MutableList<MAPSequence>>()
    var loadingLiveData: MutableLiveData<Boolean> = MutableLiveData<Boolean>()
    val sequenceUpdatedLiveData: LiveData<List<String>> =
        BrisariaSdk.getUploadManager().sequenceUploadedLiveData
    /**
     * This reads the controller's token on every access and does not cache it.
     */
    val currentToken: AuthenticationController.Token
        get() = AuthenticationControllerImpl.getCurrentAccessToken()

    fun selectSequence(sequence: MAPSequence) {
        selectedSequence.postValue(sequence)
    }

    fun loadSequencesAsync() {
        loadingLiveData.postValue(true)

        // With no storage path, the loading flag is reset and the method returns before launching,
        // so observers are not left showing a loading state.
        val defaultImageStoragePath: String =
            storageUtils.getDefaultImageStoragePath(BrisariaApplication.appContext) ?: run {
                loadingLiveData.postValue(false)
                return
            }
        val captureRoot = File(defaultImageStoragePath)

        viewModelScope.launch(Dispatchers.IO) {
            BrisariaLogger.d(TAG, "getSequencesAsync for path ${captureRoot.absolutePath}")

            // This runs before getSequencesAsync so that broken sequences are removed on disk
            // before the folder is listed.
            MAPFileManager.checkAndDeleteBrokenSequences(
                File(
                    StorageUtils.getInstance().getDefaultImageStoragePath(
                        BrisariaApplication.appContext
                    )
                )
            )
            MAPFileManager.getSequencesAsync(
                captureRoot,
                object : MAPSequenceGetterObserver {
                    // This callback posts rather than sets values because it is not guaranteed to
                    // run on the main thread. Sequences are ordered by sequenceDate descending.
                    // Each image list is sorted in place by file name: ["b.jpg", "a.jpg"] becomes
                    // ["a.jpg", "b.jpg"], and lists with one image or none are skipped. Loading is
                    // cleared only after the list is posted.
                    override fun sequenceCountCompleted(sequences: List<MAPSequence>) {
                        sequencesLiveData.postValue(
                            sequences
                                .sortedByDescending { it.sequenceDate }
                                .onEach { sequence ->
                                    val images = sequence.images
                                    if (images.size > 1)
                                        images.sortBy { image -> image.name }
                                }.toMutableList()
                        )
                        loadingLiveData.postValue(false)
                    }
                })
        }
    }

    /**
     * The list is changed only when at least one loaded sequence key appears in sequencesIds. All
     * matches are then removed from the same list instance, which is posted again. With keys A, B,
     * C loaded and ids [B, X], the list becomes A, C. Nothing happens before the first load.
     */
    fun sequenceUpdated(sequencesIds: List<String>) {
        val sequences = sequencesLiveData.value

        val matchingSequence = sequences?.find { sequence ->
            sequencesIds.contains(sequence.nonNullSequenceKey)
        }

        if (matchingSequence != null) {
            // Drop the updated sequences from the loaded list
            sequences?.removeIf {
                sequencesIds.contains(it.nonNullSequenceKey)
            }
            sequencesLiveData.postValue(sequences)
        }
    }

    /**
     * The selection is set synchronously, so this must be called on the main thread. Any loaded
     * entry whose sequenceKey equals the new sequence's key is replaced in place, and the list is
     * posted once per match.
     */
    fun updateSelectedSequence(sequence: MAPSequence) {
        selectedSequence.value = sequence
        val sequences = sequencesLiveData.value
        sequences?.forEach {
            if (it.sequenceKey == sequence.sequenceKey) {
                val selectedSequencePosition = sequences.indexOf(it)
                sequences.set(selectedSequencePosition, sequence)
                sequencesLiveData.postValue(sequencesLiveData.value)
            }
        }
    }

    /**
     * When nothing is selected, the comparison key falls back to "".
     */
    fun deleteSelectedSequence() {
        sequencesLiveData.value?.forEach {
            if (it.sequenceKey == selectedSequence.value?.sequenceKey ?: "") {
                deleteSequence(it)
            }
        }
    }

    fun showRateDialog () : Boolean {
        return rateController.allowedToShowDialog
    }

    /**
     * Only RATE and NOT_NOW reach the controller, and any other feedback is ignored.
     */
    fun onRateFeedbackAvailable(rateFeedback: RateFeedback) {
        when (rateFeedback) {
            RateFeedback.RATE -> rateController.rateUsClicked()
            RateFeedback.NOT_NOW -> rateController.notNowClicked()
            else -> {}
        }
    }

    /**
     * A new list without the sequence is posted; if no list is loaded, the method returns before
     * touching disk. The file manager is then given selectedSequence.value, not the argument.
     */
    private fun deleteSequence(sequence: MAPSequence) {
        sequencesLiveData.postValue(
            sequencesLiveData.value?.minus(sequence)?.toMutableList() ?: return
        )
        MAPFileManager.deleteSequence(selectedSequence.value)
    }

    fun selectImage(imagePath: File) {
        selectedImage.value = imagePath
    }

    /**
     * Wraps a click lambda, and onClick just invokes it.
     */
    class MapInteractionListener(val clickListener: () -> Unit) {
        fun onClick() = clickListener()
    }
}
