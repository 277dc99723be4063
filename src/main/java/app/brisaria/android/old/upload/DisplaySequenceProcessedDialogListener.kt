/*
 * Dialog listener that reacts only to OK, dismissing the dialog it was built with; cancel,
 * negative and neutral callbacks do nothing.
 */
package app.brisaria.android.old.upload

import android.view.View
import app.brisaria.android.old.ui.AlertDialogFragment
import app.brisaria.android.old.ui.DialogListener

class DisplaySequenceProcessedDialogListener(private val dialog: AlertDialogFragment) : DialogListener {

    override fun onCancel(dialogId: String?) {}

    /**
     * The dialog id and view are ignored, so any OK press closes this dialog.
     */
    override fun onDialogOk(dialogId: String?, view: View?) {
        dialog.dismiss()
    }

    override fun onDialogCancel(dialogId: String?, view: View?) {}

    override fun onDialogNeutral(dialogId: String?, view: View?) {}
}
