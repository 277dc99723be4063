/*
 * Supplies view model creation extras for the host activity, returning the caller's producer
 * result when it gives one and the activity's defaults otherwise.
 */
package app.brisaria.android.old.upload

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class ActivityCreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val fragment: Fragment) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        val producer: CreationExtras? = extrasProducer?.invoke()
        if (producer != null) {
            return producer
        }

        // requireActivity throws if the fragment is not attached to an activity.
        return fragment.requireActivity().defaultViewModelCreationExtras
    }
}
