package app.brisaria.android.old.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * A simple producer that delegates to the activity for the
 * view model store.
 *
 * @param activity the activity
 */
class ViewModelStoreProducer(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    /**
     * Fetched on each invoke, not captured when the producer is built.
     */
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
