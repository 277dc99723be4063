package app.brisaria.android.playground.wvps

import app.brisaria.android.playground.common.VpsSequenceResults
import app.brisaria.android.playground.common.playground.FeatureHandler
import app.brisaria.android.playground.common.playground.Lifecycle
import kotlinx.coroutines.flow.StateFlow

/**
 * Interface containing all extra functionality enabled by Brisaria WVPS
 */
interface WvpsFeature : FeatureHandler, Lifecycle {
    /**
     * Holds the latest per-sequence results; as a StateFlow, a new collector receives the current
     * list immediately.
     */
    val sequenceVpsResultFlow: StateFlow<List<VpsSequenceResults>>
}
