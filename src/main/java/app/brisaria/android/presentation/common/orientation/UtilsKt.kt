/*
 * Treat an Int as a Configuration orientation constant; every non-portrait value counts as
 * landscape.
 */
@file:JvmName("UtilsKt")

package app.brisaria.android.presentation.common.orientation

import android.content.res.Configuration

fun Int.isPortrait() = this == Configuration.ORIENTATION_PORTRAIT

fun Int.isLandscape() = !this.isPortrait()
