/*
 * Callbacks for dialog button clicks and cancellation. AlertDialogFragment passes its dialog id,
 * and a null view where there is one.
 */
package app.brisaria.android.old.ui;

import android.view.View;

import androidx.annotation.Nullable;

public interface DialogListener {
    void onDialogOk(String tag, @Nullable View view);
    void onDialogCancel(String tag, @Nullable View view);
    void onDialogNeutral(String tag, @Nullable View view);
    void onCancel(String dialogId);
}
