package app.brisaria.android.old.activity

import android.view.View
import app.brisaria.android.old.ui.AlertDialogFragment
import app.brisaria.android.old.ui.DialogListener

/**
 * A dialog confirm handler for performing the logout operation.
 *
 * @param logoutDialog the alert dialog to dismiss
 * @param activity the activity on which to perform the logout
 */
class LogoutListener(
    private val logoutDialog: AlertDialogFragment,
    private val activity: TabbedMainActivity
) : DialogListener {

    /**
     * Back-out and cancel both only dismiss the dialog; no logout happens.
     */
    override fun onDialogCancel(id: String?, view: View?) {
        onCancel(id)
    }

    /**
     * Neutral is ignored and the dialog stays up.
     */
    override fun onDialogNeutral(id: String?, view: View?) {
    }

    override fun onCancel(id: String?) {
        logoutDialog.dismiss()
    }

    /**
     * Dismiss first, then log out through the view model; the activity itself stays open.
     */
    override fun onDialogOk(id: String?, view: View?) {
        logoutDialog.dismiss()
        activity.viewModel.logout()
    }
}
