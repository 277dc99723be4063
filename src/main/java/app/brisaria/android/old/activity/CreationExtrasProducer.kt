package app.brisaria.android.old.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * A simple producer for creation extras that uses the given
 * extras when provided and gets the extras from the activity
 * otherwise.
 *
 * @param extrasProducer the optional creation extras producer
 * @param activity the activity
 */
class CreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    /**
     * Falls back to the activity's default extras when no producer is given or it returns null.
     */
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
