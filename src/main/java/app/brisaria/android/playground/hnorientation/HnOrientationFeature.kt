/*
 * Combines FeatureHandler with Lifecycle, which FeatureHandler already extends, under one
 * interface for implementations.
 */
package app.brisaria.android.playground.hnorientation

import app.brisaria.android.playground.common.playground.FeatureHandler
import app.brisaria.android.playground.common.playground.Lifecycle

interface HnOrientationFeature : FeatureHandler, Lifecycle
