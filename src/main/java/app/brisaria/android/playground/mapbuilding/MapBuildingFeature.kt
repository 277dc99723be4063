/*
 * Declares the map-building feature contract by joining FeatureHandler and Lifecycle and adding a
 * denseCapture flag.
 */
package app.brisaria.android.playground.mapbuilding

import app.brisaria.android.playground.common.playground.FeatureHandler
import app.brisaria.android.playground.common.playground.Lifecycle

interface MapBuildingFeature : FeatureHandler, Lifecycle {
    val denseCapture: Boolean
}
