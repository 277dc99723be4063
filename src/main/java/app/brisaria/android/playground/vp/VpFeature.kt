/*
 * Joins FeatureHandler and Lifecycle into VpFeature without adding any members of its own.
 */
package app.brisaria.android.playground.vp

import app.brisaria.android.playground.common.playground.FeatureHandler
import app.brisaria.android.playground.common.playground.Lifecycle

interface VpFeature : FeatureHandler, Lifecycle {

}
