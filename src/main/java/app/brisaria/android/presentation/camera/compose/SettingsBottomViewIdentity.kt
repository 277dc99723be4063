/*
 * Maps a settings bottom view integer to itself, unchanged.
 */
package app.brisaria.android.presentation.camera.compose

internal object SettingsBottomViewIdentity : (Int) -> Int by { it }
