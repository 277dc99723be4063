/*
 * Holds one MapControllerImpl, built on first access of this object from the application context,
 * the application scope and the theme controller, so BrisariaApplication must be set up first.
 */
package app.brisaria.android.domain.controller.map

import app.brisaria.android.domain.controller.theme.ThemeControllerImpl
import app.brisaria.android.presentation.BrisariaApplication

object MapControllerFactory {
    val mapController: MapController = MapControllerImpl(
        appContext = BrisariaApplication.appContext,
        applicationScope = BrisariaApplication.applicationScope,
        themeController = ThemeControllerImpl.getInstance()
    )
}
