/*
 * Returns the host activity's ViewModelStore, so view models obtained with it are shared at
 * activity scope.
 */
package app.brisaria.android.old.upload

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProducer(private val fragment: Fragment) : Function0<ViewModelStore> {

    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
