/*
 * Declares the reference palette as an internal interface: color groups with numbered variants and
 * an unsuffixed default, plus white, black, transparent, two modal scrims and a disabled color.
 */
package app.brisaria.android.common.design.theme.colors

import androidx.compose.ui.graphics.Color

internal interface RefColors {
    val primary10: Color
    val primary50: Color
    val primary90: Color
    val primary100: Color
    val primary: Color
    val secondary10: Color
    val secondary50: Color
    val secondary90: Color
    val secondary95: Color
    val secondary100: Color
    val secondary: Color
    val tertiary10: Color
    val tertiary40: Color
    val tertiary90: Color
    val tertiary100: Color
    val tertiary: Color
    val neutral10: Color
    val neutral20: Color
    val neutral50: Color
    val neutral80: Color
    val neutral95: Color
    val neutral: Color
    val neutralVariant30: Color
    val neutralVariant50: Color
    val neutralVariant90: Color
    val neutralVariant: Color
    val error100: Color
    val error: Color
    val white: Color
    val black: Color
    val transparent: Color
    /**
     * The numeric suffix matches the alpha the implementation gives each scrim, 0.4 and 0.6.
     */
    val modalBackground40: Color
    val modalBackground60: Color
    val disabled: Color
}
