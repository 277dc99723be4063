/*
 * Copies the collected map style into the homepage UI state; every other field of the state keeps
 * its current value.
 */
package app.brisaria.android.presentation.homepage

import app.brisaria.android.common.java.asMutable
import app.brisaria.android.domain.model.map.MapStyle

internal class InitMapStyleCollector(private val model: HomepageViewModel) {
    suspend operator fun invoke(mapStyle: MapStyle) {
        model.uiState.asMutable().value = model.uiState.value.copy(
            mapStyle = mapStyle
        )
    }
}
