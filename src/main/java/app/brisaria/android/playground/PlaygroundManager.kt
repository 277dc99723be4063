/*
 * Describes a switchable set of playground features: a global enable flag, handlers keyed by
 * Feature, lifecycle callbacks and capabilities.
 */
package app.brisaria.android.playground

import app.brisaria.android.playground.common.playground.Capabilities
import app.brisaria.android.playground.common.playground.FeatureHandler
import app.brisaria.android.playground.common.playground.Lifecycle

interface PlaygroundManager {
    /**
     * True only if the manager is enabled and a handler for the feature exists and reports
     * available. A missing map entry gives false.
     */
    fun isAvailable(feature: Feature): Boolean =
        isEnabled() && features[feature]?.available == true

    val features: Map<Feature, FeatureHandler>

    fun isEnabled(): Boolean

    val lifecycle: Lifecycle

    val capabilities: Capabilities

    companion object {
        enum class Feature {
            WVPS,
            VP,
            MAP_BUILDING,
            HN_ORIENTATION,
            LOGGER
        }
    }
}
