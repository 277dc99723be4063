package app.brisaria.android.playground.common.playground

/**
 * A feature that hooks into the app lifecycle and may override its capabilities.
 */
interface FeatureHandler : Lifecycle,
    Capabilities {

    /**
     * Returns true when the feature is available
     */
    val available : Boolean
}
