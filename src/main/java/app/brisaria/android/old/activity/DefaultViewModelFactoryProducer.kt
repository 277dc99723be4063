package app.brisaria.android.old.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * A simple producer that delegates to the activity for the default
 * view model factory.
 * @param activity the activity
 */
class DefaultViewModelFactoryProducer(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    /**
     * Read on each call rather than at construction, so the activity's current factory is
     * returned.
     */
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
