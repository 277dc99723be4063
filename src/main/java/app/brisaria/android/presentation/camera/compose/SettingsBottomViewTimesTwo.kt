/*
 * Doubles a settings bottom view integer, so 7 becomes 14.
 */
package app.brisaria.android.presentation.camera.compose

internal object SettingsBottomViewTimesTwo : (Int) -> Int by { it * 2 }
