package app.brisaria.android.old.activity

import android.view.View

/**
 * Runnable class for toggling the visibility of a view.
 *
 * @param visible must be true to show the view and false to hide it
 * @param view the view that will change visibility
 */
internal class ViewVisibilityRunnable(
    /** A boolean that is true to show the view */
    private val visible: Boolean,

    /** The view that will change visibility */
    private val view: View
) : Runnable {

    /**
     * Call setVisibility with View.VISIBLE or View.GONE depending on the value of the 'visible' constructor parameter.
     */
    override fun run() {
        // GONE rather than INVISIBLE, so a hidden view also gives up its layout space; visibility
        // is read at each run.
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
