/*
 * Shows the recorded sequences in a list and lets the user refresh it, tap a row to open its
 * details, swipe a row to delete it, or start an upload from the floating button. All state lives
 * in the activity-scoped SequencesViewModel: its LiveData drive the adapter, the button's
 * visibility and the refresh spinner, and onResume reloads the list each time. An upload request
 * goes through tryUpload, which sends the user to the profile screen or to organization selection,
 * or else calls upload and passes the returned status to uploadSequences. Dialogs are
 * AlertDialogFragment instances shown on childFragmentManager, and their callbacks refresh the
 * rows.
 */
package app.brisaria.android.old.upload

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.common.analytics.ViewName
import app.brisaria.android.common.android.parentView
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.domain.controller.authentication.AuthenticationController
import app.brisaria.android.domain.model.organization.Organization
import app.brisaria.android.old.activity.TabbedMainActivity
import app.brisaria.android.old.ui.AlertDialogFragment
import app.brisaria.android.old.ui.DialogListener
import app.brisaria.android.presentation.BaseScreen
import com.brisaria.app.R
import com.brisaria.sdk.sequence.MAPSequence
import com.brisaria.sdk.sequence.MAPSequenceUploadStatus
import kotlinx.coroutines.launch

/**
 * The upload sequences fragment, a page in tab activity that shows the list of sequences
 *
 * And handles the upload of selected sequences
 */
class UploadSequencesListFragment : UploadBaseFragment() {
    /**
     * Scoped to the host activity, so this instance is shared with other fragments of that
     * activity and outlives this fragment's view.
     */
    private val sequencesViewModel: SequencesViewModel by activityViewModels()

    // The recycler view
    private lateinit var recyclerView: RecyclerView

    // The layout manager of the recycler view
    private lateinit var viewManager: LinearLayoutManager

    // Swipe to refresh the view
    private lateinit var swipeToRefresh: SwipeRefreshLayout

    // The button to start uploading sequences
    private lateinit var uploadingFab: ImageView

    /**
     * The base class's upload model is the same object as sequencesViewModel, so state such as
     * onUploadRequested is shared between them.
     */
    override val uploadViewModel: UploadViewModel
        get() = sequencesViewModel

    @SuppressLint("StringFormatInvalid")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Every observer below uses viewLifecycleOwner and so is dropped when the view is
        // destroyed. LiveData delivers values only once the owner is started, which is after
        // recyclerView is assigned further down.
        val root = inflater.inflate(R.layout.upload_sequences_list_fragment, container, false)

        uploadingFab = root.findViewById(R.id.uploadFab)
        swipeToRefresh = root.findViewById(R.id.swipeContainer)
        viewManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        sequencesViewModel.sequenceUpdatedLiveData.observe(viewLifecycleOwner) {
            sequencesViewModel.sequenceUpdated(it)
        }
        uploadingFab.setOnClickListener {
            // This flag is cleared only in uploadSequences. When tryUpload navigates away instead
            // of uploading, it stays true.
            sequencesViewModel.onUploadRequested = true
            tryUpload()
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Uses the fragment lifecycle inside the view's scope: the block restarts each time
            // the fragment reaches RESUMED, is cancelled when it drops below, and ends for good
            // when the view is destroyed.
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { onCreateViewResumed(this@UploadSequencesListFragment) }
        }

        recyclerView =
            root
                .findViewById<RecyclerView>(R.id.sequencesRecyclerView)
                .apply {
                    // Tells RecyclerView that adapter changes do not change its own size, so it
                    // skips a full relayout on updates.
                    setHasFixedSize(true)
                    layoutManager = viewManager
                }

        sequencesViewModel.loadingLiveData.observe(viewLifecycleOwner
        ) { isLoading(it) }

        sequencesViewModel.sequencesLiveData.observe(viewLifecycleOwner
        ) {
            // Each new list replaces the adapter with a fresh one rather than updating the
            // existing one.
            setupRecyclerView(it)
            // For example, zero sequences hides the upload button entirely.
            uploadingFab.visibility = if (it.isEmpty()) View.GONE else View.VISIBLE
        }
        // set swipe to delete for the recycler view
        setupSwipeToDelete()

        swipeToRefresh.setOnRefreshListener {
            // The spinner is turned off through the loadingLiveData observer, not here.
            sequencesViewModel.loadSequencesAsync()
        }

        return root
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        addRatePopupIfNeeded()
    }

    override fun onResume() {
        super.onResume()
        // Locks the activity to portrait on every resume of this page.
        getMainActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Reloads on every resume, so the list reflects sequences added or removed while another
        // screen was shown.
        sequencesViewModel.loadSequencesAsync()
    }

    /**
     * Tries to upload sequences
     * @param organization The associated organization, optional
     */
    internal fun tryUpload(organization: Organization? = null) {
        // An application token sends the user to the profile screen and no upload happens.
        if (sequencesViewModel.currentToken is AuthenticationController.Token.ApplicationToken) {
            val activity = requireActivity() as TabbedMainActivity
            activity.navigateToBaseScreen(BaseScreen.Profile)
        } else {
            // The organization argument is used only in this check. A non-null argument or an
            // active organization leads to the upload branch.
            if (organization == null && sequencesViewModel.activeOrganization.value == null) {
                BrisariaLogger.d(TAG, "Upload sequences fragment - open organizations")
                // Open the organization selection
                AnalyticsManager.analytics.logViewBrowsed(ViewName.CAPTURE_ORG_SELECTION)
                findNavController().navigate(
                    R.id.sequences_fragment_to_settings_organizations_fragment
                )
            } else {
                // Upload the sequences
                uploadSequences(uploadViewModel.upload(sequences))
            }
        }
    }

    /**
     * Add the rate popup if needed
     */
    private fun addRatePopupIfNeeded() {
        // A missing argument gives -1, which never equals the camera destination id, so no popup
        // is shown.
        val previousScreen = arguments?.getInt("previous_screen_key") ?: -1
        val isFromCamera = previousScreen == R.id.new_camera_fragment

        val showRateIt = sequencesViewModel.showRateDialog()

        if (isFromCamera && showRateIt) {
            BrisariaLogger.d(TAG, "Presenting a rate pop up")

            val activity = requireActivity()
            // The popup is added to the activity's parent view rather than to this fragment's
            // root, so removing it is left to ratePopupContent, which receives both views.
            val root = activity.parentView()
            val context = root.context
            val composeView = ComposeView(context)
            composeView.setContent {
                app.brisaria.android.presentation.views.ratePopupContent(
                    composeView,
                    root,
                    this@UploadSequencesListFragment
                )
            }

            root.addView(composeView)
        } else {
            BrisariaLogger.v(TAG, "Not showing rating, from camera $isFromCamera and show $showRateIt")
        }
    }

    /**
     * Set up the upload fragment recycler view
     */
    private fun setupRecyclerView(sequences: List<MAPSequence>) {
        recyclerView.adapter =
            SequencesRecyclerViewAdapter(
                sequences,
                SequenceClickListener { sequence ->
                    if (sequence.status.uploadStage == MAPSequenceUploadStatus.UploadStage.NONE) {
                        val currentDest = findNavController().currentDestination
                        // Navigating with an action the current destination does not define throws
                        // an exception. This check stops a second tap, or a tap during a
                        // transition, from doing that.
                        if (currentDest != null && currentDest.id == R.id.sequences_fragment) {
                            // The selection is stored in the shared model before navigating.
                            sequencesViewModel.selectSequence(sequence)
                            findNavController()
                                .navigate(R.id.action_sequences_fragment_to_sequence_details_fragment)
                        }
                    } else {
                        displaySequenceProcessedDialog()
                    }
                },
            )
        updateSequences()
    }

    /**
     * Called upon upload sequence callback
     * @param uploadStatus The [UploadViewModel.Companion.UploadRequestStatus] enum
     */
    override fun uploadSequences(uploadStatus: UploadViewModel.Companion.UploadRequestStatus) {
        // STARTED and SCHEDULED behave the same: a toast plus a row refresh. Every other status
        // only clears the flag below.
        when (uploadStatus) {
            UploadViewModel.Companion.UploadRequestStatus.STARTED -> {
                Toast.makeText(
                    requireActivity(),
                    R.string.uploading_in_progress,
                    Toast.LENGTH_SHORT
                ).show()
                updateSequences()
            }

            UploadViewModel.Companion.UploadRequestStatus.SCHEDULED -> {
                Toast.makeText(
                    requireActivity(),
                    R.string.uploading_in_progress,
                    Toast.LENGTH_SHORT
                ).show()
                updateSequences()
            }

            else -> {
                //No-op
            }
        }
        // Cleared whatever the status, so a later upload needs a new request.
        sequencesViewModel.onUploadRequested = false
    }

    /**
     * Is loading
     * @param isLoading Is loading
     */
    private fun isLoading(isLoading: Boolean) {
        // Posting queues the change on the view's message queue instead of applying it during the
        // current call.
        swipeToRefresh.post {
            swipeToRefresh.isRefreshing = isLoading
        }
    }

    override val sequences: List<MAPSequence>
        get() = sequencesViewModel.sequencesLiveData.value ?: listOf()

    private fun setupSwipeToDelete() {
        // The directions passed here are replaced by the setters below, so both dragging and
        // swiping end up horizontal only.
        val swipeToDeleteCallback =
            object : ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END,
                ItemTouchHelper.START or ItemTouchHelper.END
            ) {
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    // Reports the move as accepted without changing the list order.
                    return true
                }

                override fun onSwiped(
                    viewHolder: RecyclerView.ViewHolder,
                    direction: Int
                ) {
                    // Get the sequence for the given position
                    sequencesViewModel.selectedSequence.value =
                        sequencesViewModel.sequencesLiveData.value!![viewHolder.bindingAdapterPosition]
                    // The swiped row stays off screen until a dialog callback calls
                    // updateSequences, which rebinds it.
                    showDeleteSequenceDialog()
                }
            }
        swipeToDeleteCallback.defaultDragDirs = (ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)
        swipeToDeleteCallback.defaultSwipeDirs = (ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)
        val itemTouchHelper =
            ItemTouchHelper(swipeToDeleteCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Displays a delete sequence dialog
     */
    private fun showDeleteSequenceDialog() {
        // With no selected sequence, no dialog is shown.
        val sequence = sequencesViewModel.selectedSequence.value ?: return
        val dialog =
            AlertDialogFragment.newInstance(
                deleteSequenceDialogTag,
                getString(R.string.delete_sequence_title),
                resources.getQuantityString(
                    R.plurals.delete_sequence_description,
                    sequence.imageCount,
                    sequence.imageCount
                ),
                R.layout.alert_dialog,
                getString(R.string.button_delete),
                getString(R.string.cancel)
            )
        dialog.setListener(
            object : DialogListener {
                override fun onDialogOk(
                    id: String?,
                    view: View?
                ) {
                    // Deletes first and then refreshes, so the rows rebind against the updated
                    // model.
                    sequencesViewModel.deleteSelectedSequence()
                    updateSequences()
                    dialog.dismiss()
                }

                override fun onDialogCancel(
                    id: String?,
                    view: View?
                ) {
                    // Cancelling rebinds the rows so the swiped item slides back into place.
                    updateSequences()
                }

                override fun onCancel(id: String?) {
                    updateSequences()
                }

                override fun onDialogNeutral(
                    id: String?,
                    view: View?
                ) {
                    // no-op
                }
            },
        )
        // The tag is also passed as the dialog id to newInstance.
        dialog.show(childFragmentManager, deleteSequenceDialogTag)
    }

    /**
     * Displays the sequence is processed dialog
     */
    private fun displaySequenceProcessedDialog() {
        val title = getString(R.string.locked_sequence_dlg_title)

        // The negative button text is null, and only the OK callback dismisses this dialog.
        val freezeSequence = AlertDialogFragment.newInstance(
            sequenceProcessedDialogTag,
            title,
            getString(R.string.locked_sequence_dlg_msg),
            R.layout.alert_dialog,
            getString(android.R.string.ok),
            null
        )

        freezeSequence.setListener(
            object : DialogListener {
                override fun onDialogOk(
                    id: String?,
                    view: View?
                ) {
                    freezeSequence.dismiss()
                }

                override fun onDialogCancel(
                    id: String?,
                    view: View?
                ) {}

                override fun onCancel(id: String?) {}

                override fun onDialogNeutral(
                    id: String?,
                    view: View?
                ) {}
            },
        )

        freezeSequence.show(childFragmentManager, sequenceProcessedDialogTag)
    }

    override fun configureBlockedAddresses() {
        // Implements the base class hook by navigating to the blocked-addresses settings.
        findNavController().navigate(R.id.action_sequences_fragment_to_settings_blocked_addresses_fragment)
    }

    /**
     * Rebinds every row. Before the first list arrives the adapter is null and nothing happens.
     */
    override fun updateSequences() {
        (recyclerView.adapter)?.notifyDataSetChanged()
    }

    companion object {
        /**
         * Used as the log tag by BrisariaLogger calls.
         */
        internal val TAG = UploadSequencesListFragment::class.java.canonicalName

        /**
         * Tags identify each dialog in childFragmentManager and serve as its id in the callbacks.
         */
        private const val deleteSequenceDialogTag = "delete_tag"

        private const val sequenceProcessedDialogTag = "seq_processed_tag"
    }
}
