/*
 * Predicate that is true for every setting except BLOCKED_ADDRESSES.
 */
package app.brisaria.android.presentation.camera.compose

import app.brisaria.android.presentation.settings.compose.Setting

internal object SettingNotBlockedAddresses :
    (Setting) -> Boolean by { it != Setting.BLOCKED_ADDRESSES }
