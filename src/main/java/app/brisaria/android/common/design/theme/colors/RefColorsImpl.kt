/*
 * Fills the reference palette with fixed RGB values in a private singleton reachable only through
 * refColors. Each group's unsuffixed member aliases one numbered entry: the 50 entry for primary,
 * secondary and neutral, tertiary40 for tertiary. BrandColorsImpl reads several entries, so
 * changes here carry over to it.
 */
@file:JvmName("RefColorsKt")

package app.brisaria.android.common.design.theme.colors

import androidx.compose.ui.graphics.Color

private object RefColorsImpl: RefColors {
    override val primary10 = Color(7, 9, 11)
    override val primary50 = Color(33, 43, 54)
    override val primary90 = Color(211, 213, 215)
    override val primary100 = Color(255, 255, 255)
    /**
     * An alias must come after the entry it reads, because object properties initialize top to
     * bottom and an earlier read would see an unset field.
     */
    override val primary = primary50

    override val secondary10 = Color(1, 26, 13)
    override val secondary50 = Color(3, 128, 63)
    override val secondary90 = Color(124, 252, 162)
    override val secondary95 = Color(206, 252, 216)
    override val secondary100 = Color(255, 255, 255)
    override val secondary = secondary50

    override val tertiary10 = Color(0, 30, 49)
    override val tertiary40 = Color(0, 119, 197)
    override val tertiary90 = Color(214, 228, 251)
    override val tertiary100 = Color(255, 255, 255)
    override val tertiary = tertiary40

    override val neutral10 = Color(20, 24, 29)
    override val neutral20 = Color(40, 49, 57)
    override val neutral50 = Color(101, 122, 143)
    override val neutral80 = Color(193, 202, 210)
    override val neutral95 = Color(240, 242, 244)
    override val neutral = neutral50

    override val neutralVariant30 = Color(53, 55, 57)
    override val neutralVariant50 = Color(89, 92, 95)
    override val neutralVariant90 = Color(222, 222, 223)
    override val neutralVariant = neutralVariant50

    override val error100 = Color(255, 255, 255)
    override val error = Color(200, 10, 40)

    override val white = Color(255, 255, 255)
    override val black = Color(0, 0, 0)
    override val transparent = Color(0, 0, 0, 0)
    /**
     * Float components run from 0 to 1, so these are black scrims at 40% and 60% alpha.
     */
    override val modalBackground40 = Color(0f, 0f, 0f, 0.4f)
    override val modalBackground60 = Color(0f, 0f, 0f, 0.6f)
    /**
     * Same RGB as neutral10, with integer alpha 31 of 255, about 12% opacity.
     */
    override val disabled = Color(20, 24, 29, 31)
}

internal val refColors: RefColors = RefColorsImpl
