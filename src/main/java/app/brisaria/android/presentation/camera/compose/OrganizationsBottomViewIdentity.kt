/*
 * Maps an organizations bottom view integer to itself, unchanged.
 */
package app.brisaria.android.presentation.camera.compose

internal object OrganizationsBottomViewIdentity : (Int) -> Int by { it }
