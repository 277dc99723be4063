/*
 * Declares the brand palette as an internal interface of Compose colors, which callers read
 * through the brandColors property.
 */
package app.brisaria.android.common.design.theme.colors

import androidx.compose.ui.graphics.Color

internal interface BrandColors {
    val primaryGreen: Color
    val primaryNavy: Color
    val primarySilver: Color
    val primaryInk: Color
    val secondaryBlue: Color
    val secondaryMetaBlue: Color
    val secondaryRed: Color
    val secondaryGold: Color
    val secondaryLilac: Color
    val secondaryBlau: Color
}
