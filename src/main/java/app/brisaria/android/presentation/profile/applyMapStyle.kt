/*
 * Puts a new map style into the profile UI state, keeping every other field as it was.
 */
package app.brisaria.android.presentation.profile

import app.brisaria.android.common.java.asMutable
import app.brisaria.android.domain.model.map.MapStyle

internal suspend fun app.brisaria.android.presentation.profile.ProfileViewModel.applyMapStyle(mapStyle: MapStyle) {
   val flow = this.uiState.asMutable()
   val local = this.uiState.value
   flow.value = local.copy(mapStyle = mapStyle)
}
