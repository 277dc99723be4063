package app.brisaria.android.old.activity

import android.view.View
import app.brisaria.android.old.ui.AlertDialogFragment
import app.brisaria.android.old.ui.DialogListener

/**
 * A dialog confirm handler for leaving the activity.
 *
 * @param leaveDialog the alert dialog to dismiss
 * @param activity the activity to finish
 */
class ConfirmLeaveListener(
    private val leaveDialog: AlertDialogFragment,
    private val activity: TabbedMainActivity
) : DialogListener {
    /**
     * Back-out and cancel share one path, so both only close the dialog and keep the activity
     * open.
     */
    override fun onDialogCancel(id: String?, view: View?) {
        onCancel(id)
    }

    /**
     * Neutral does nothing and the dialog stays shown.
     */
    override fun onDialogNeutral(id: String?, view: View?) {
    }

    override fun onCancel(id: String?) {
        leaveDialog.dismiss()
    }

    override fun onDialogOk(id: String?, view: View?) {
        // Dismiss first, then finish the activity.
        leaveDialog.dismiss()
        activity.finish()
    }
}
