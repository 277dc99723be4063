/*
 * Extension functions that hide the soft keyboard for a view's window or show it for an edit text,
 * and return silently when the input method service is missing.
 */
package app.brisaria.android.common.android.view.keyboard

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

fun View.hideKeyboard() {
    val imm: InputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE)
            as InputMethodManager? ?: return
    // Hiding is keyed by this view's window token, with no flags passed.
    imm.hideSoftInputFromWindow(windowToken, 0)
}

fun EditText.showKeyboard() {
    val imm: InputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE)
            as InputMethodManager? ?: return
    imm.showSoftInput(this, 0)
}
