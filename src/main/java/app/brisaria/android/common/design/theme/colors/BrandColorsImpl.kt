/*
 * Supplies the brand palette from a private singleton exposed only as brandColors; the JvmName
 * names the generated facade class BrandColorsKt.
 */
@file:JvmName("BrandColorsKt")

package app.brisaria.android.common.design.theme.colors

import androidx.compose.ui.graphics.Color

private object BrandColorsImpl: BrandColors {
    /**
     * These three colors alias refColors entries, so editing those entries in RefColorsImpl
     * changes them here too.
     */
    override val primaryGreen = refColors.secondary50
    override val primaryNavy = Color(53, 102, 133)
    override val primarySilver = Color(222, 229, 237)
    override val primaryInk = refColors.primary
    override val secondaryBlue = refColors.tertiary
    override val secondaryRed = Color(224, 86, 67)
    override val secondaryGold = Color(255, 192, 27)
    override val secondaryLilac = Color(143, 137, 245)
    override val secondaryBlau = Color(80, 135, 255)
    override val secondaryMetaBlue = Color(0, 100, 224)
}

internal val brandColors: BrandColors = BrandColorsImpl
