/*
 * Builds three dialogs for the upload screen: an automatic-upload suggestion, a waiting-for-Wi-Fi
 * prompt and a no-network prompt. Each one is shown or dismissed as the matching flag from the
 * upload view model changes. On every resume the dialogs are created anew and one collector per
 * dialog is launched into a shared job list. On pause the dialogs are dismissed, their fields
 * nulled and the jobs cancelled. Button presses call the view model, and any upload request status
 * it returns is handed to the subclass through uploadSequences.
 */
package app.brisaria.android.old.upload

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import app.brisaria.android.old.activity.BaseFragment
import app.brisaria.android.old.ui.AlertDialogFragment
import app.brisaria.android.old.ui.DialogListener
import app.brisaria.android.old.upload.UploadViewModel.Companion.UploadRequestStatus
import com.brisaria.app.R
import com.brisaria.sdk.sequence.MAPSequence
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest

/**
 * Abstract base class for actual upload UI.
 */
abstract class UploadBaseFragment : BaseFragment() {
  private var automaticUploadDialog: AlertDialogFragment? = null
  private var noWifiDialog: AlertDialogFragment? = null
  private var noNetworkDialog: AlertDialogFragment? = null
  /**
   * Holds the collector jobs started in onResume so onPause can cancel them; without the clear,
   * jobs from earlier resumes would pile up across pause/resume cycles.
   */
  private val dialogJobs = mutableListOf<Job>()
  override fun onResume() {
    super.onResume()
    initNoWifi()
    initAutomaticUploads()
    initNoNetwork()
  }

  override fun onPause() {
    // The fields are nulled before the jobs are cancelled below; the collectors reach the dialogs
    // through safe calls, so a collector that runs in between finds null and does nothing.
    automaticUploadDialog?.checkedDissmiss()
    automaticUploadDialog = null
    noWifiDialog?.checkedDissmiss()
    noWifiDialog = null
    noNetworkDialog?.checkedDissmiss()
    noNetworkDialog = null
    dialogJobs.forEach { it.cancel() }
    dialogJobs.clear()

    super.onPause()
  }

  private fun initAutomaticUploads() {
    val description = getString(R.string.upload_automatically_suggestion_description)
    val blockedAddress = getString(R.string.blocked_addresses_setting_title)
    val end = getString(R.string.end_of_statement)

    // The span below runs from description.length to the end, so both the setting title and the
    // closing text are clickable; e.g. 40 + 17 + 1 characters gives a span over 40..58.
    val message = description + blockedAddress + end
    val spannable = SpannableString(message)

    val clickableSpan: ClickableSpan = object : ClickableSpan() {
      override fun onClick(widget: View) {
        configureBlockedAddresses()
      }
    }

    spannable.setSpan(
      clickableSpan,
      description.length,
      spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )

    val dialog = AlertDialogFragment.newInstance(
      automaticUploadDialogTag,
      getString(R.string.upload_automatically_suggestion_title),
      spannable, R.layout.automatic_upload_alert_dialog,
      getString(R.string.continue_str)
    )
    dialog.setCancelOnTouchOutside(true)
    // Starts true, so the switch opens checked; the switch listener keeps it in step and
    // onDialogOk reads it.
    var automaticUploadValue = true
    dialog.setLayoutCreatedListener(object : AlertDialogFragment.LayoutCreatedListener {
      override fun onCreated(view: View?) {
        // Mirror the switch state into the value used when the dialog is confirmed
        view ?: return
        val uploadSettings: SwitchCompat = view.findViewById(R.id.automatic_upload)
        uploadSettings.setChecked(automaticUploadValue)
        uploadSettings.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
          override fun onCheckedChanged(
            buttonView: CompoundButton,
            isChecked: Boolean
          ) {
            automaticUploadValue = isChecked
          }
        })
      }
    })

    dialog.setListener(object : DialogListener {
      override fun onDialogCancel(id: String?, v: View?) {
        uploadViewModel.dismissAutomaticUploadsDialog();
      }

      // Records the choice first. When automatic upload is on, the sequences are checked for
      // automatic upload and the subclass refreshes its list. Otherwise an immediate upload is
      // requested and its status is passed to uploadSequences.
      override fun onDialogOk(id: String?, v: View?) {
        uploadViewModel.grantAutoUpload(automaticUploadValue)
        if (automaticUploadValue) {
          uploadViewModel.checkAutomaticUpload(sequences)
          updateSequences()
        } else {
          uploadSequences(
            uploadViewModel.upload(
              sequences
            ))
        }
      }

      override fun onDialogNeutral(id: String?, v: View?) {
      }

      // Closing the dialog without a button only clears the flag, the same as the cancel button;
      // no upload is requested.
      override fun onCancel(id: String?) {
        uploadViewModel.dismissAutomaticUploadsDialog();
      }
    })
    automaticUploadDialog = dialog

    // launchWhenResumed suspends collection while the fragment is not resumed, and collectLatest
    // acts on the newest flag only; true shows the dialog under its tag in the child fragment
    // manager, false dismisses it.
    dialogJobs += this.lifecycleScope.launchWhenResumed {
      uploadViewModel.automaticUploadDialog.collectLatest {
        if (it) {
          automaticUploadDialog?.checkedShow(childFragmentManager, automaticUploadDialogTag)
        } else {
          automaticUploadDialog?.checkedDissmiss()
        }
      }
    }
  }

  private fun initNoWifi() {
    val dialog = AlertDialogFragment.newInstance(
      noWifiDialogDialogTag,
      getString(R.string.upload_waiting_for_wifi_dialog_title),
      getString(R.string.upload_waiting_for_wifi_dialog_description),
      R.layout.alert_dialog, getString(R.string.upload_user_mobile_data),
      getString(R.string.ok)
    )

    // OK requests an upload over mobile data now, while cancel requests an upload that waits for
    // Wi-Fi; both statuses go to uploadSequences.
    dialog.setListener(object : DialogListener {
      override fun onDialogCancel(id: String?, v: View?) {
        uploadSequences(
          uploadViewModel.uploadWhenWiFiAvailable(
            sequences
          ))
      }

      override fun onDialogOk(id: String?, v: View?) {
        uploadSequences(
          uploadViewModel.uploadOnCell(
            sequences
          ))
      }

      override fun onDialogNeutral(id: String?, v: View?) {
      }

      // Only clears the flag, so no upload request is made when the dialog is closed without a
      // button.
      override fun onCancel(id: String?) {
        uploadViewModel.dismissWifiOnlyDialog()
      }
    })
    noWifiDialog = dialog

    dialogJobs += this.lifecycleScope.launchWhenResumed {
      uploadViewModel.wifiOnlyDialog.collectLatest { show ->
        if (show) {
          noWifiDialog?.checkedShow(childFragmentManager, noWifiDialogDialogTag)
        } else {
          noWifiDialog?.checkedDissmiss()
        }
      }
    }
  }

  private fun initNoNetwork() {
    val dialog = AlertDialogFragment.newInstance(
      noNetworkDialogTag,
      getString(R.string.nonetwork_title),
      getString(R.string.notification_upload_nonetwork_text),
      R.layout.alert_dialog, getString(R.string.button_retry),
      getString(R.string.cancel)
    )
    dialog.setListener(object : DialogListener {
      override fun onDialogCancel(id: String?, v: View?) {
        uploadViewModel.dismissNoNetwork()
      }

      override fun onDialogOk(id: String?, v: View?) {
        // Clears the flag before the retry so the dialog is dismissed, then repeats the plain
        // upload request.
        uploadViewModel.dismissNoNetwork()
        // try again
        uploadSequences(uploadViewModel.upload(sequences))
      }

      override fun onDialogNeutral(id: String?, v: View?) {
      }

      override fun onCancel(id: String?) {
        uploadViewModel.dismissNoNetwork()
      }
    })
    noNetworkDialog = dialog

    dialogJobs += this.lifecycleScope.launchWhenResumed {
      uploadViewModel.noNetworkDialog.collectLatest { show ->
        if (show) {
          noNetworkDialog?.checkedShow(childFragmentManager, noNetworkDialogTag)
        } else {
          noNetworkDialog?.checkedDissmiss()
        }
      }
    }
  }

  /**
   * Invoked from the clickable span in the automatic-upload message.
   */
  protected abstract fun configureBlockedAddresses()
  protected abstract val uploadViewModel: UploadViewModel
  protected abstract val sequences: List<MAPSequence>
  /**
   * Receives the status of each upload request made from the dialogs' buttons.
   */
  protected abstract fun uploadSequences(uploadStatus: UploadRequestStatus)

  protected abstract fun updateSequences()

  companion object {
    // Each tag is both the id passed to newInstance and the fragment-manager tag used by
    // checkedShow.
    const val automaticUploadDialogTag = "automatic_upload_tag"
    const val noNetworkDialogTag = "no_network_tag"
    const val noWifiDialogDialogTag = "no_wifi_tag"
  }
}
