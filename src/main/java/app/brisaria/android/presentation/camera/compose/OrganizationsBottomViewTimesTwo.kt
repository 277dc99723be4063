/*
 * Doubles an organizations bottom view integer, so 5 becomes 10.
 */
package app.brisaria.android.presentation.camera.compose

internal object OrganizationsBottomViewTimesTwo : (Int) -> Int by { it * 2 }
