/*
 * Watches the active organization and, while an upload is requested, tries the upload for that
 * organization after a half-second pause.
 */
package app.brisaria.android.old.upload

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

class ObserveActiveOrganization(private val fragment: UploadSequencesListFragment) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // collectLatest cancels a pending delay when a newer organization arrives, so only the
        // latest one reaches tryUpload.
        fragment.sequencesViewModel.activeOrganization.collectLatest { activeOrganization ->
            if (fragment.sequencesViewModel.onUploadRequested) {
                delay(500)
                fragment.tryUpload(activeOrganization)
            }
        }
    }
}
