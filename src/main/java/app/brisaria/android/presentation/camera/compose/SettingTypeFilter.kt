/*
 * Predicate true only for the CAPTURE, BATTERY_SAVING and INTERNAL setting types, false for any
 * other.
 */
package app.brisaria.android.presentation.camera.compose

import app.brisaria.android.presentation.settings.compose.SettingType

internal object SettingTypeFilter :
    (SettingType) -> Boolean by {
      it == SettingType.CAPTURE || it == SettingType.BATTERY_SAVING || it == SettingType.INTERNAL
    }
