/*
 * Lists one Font per Source Sans Pro weight and italic pairing; FontsImpl supplies them and
 * FontsKt gathers all twelve into one family, and being internal it stays inside this module.
 */
package app.brisaria.android.common.design.theme.typography

import androidx.compose.ui.text.font.Font

internal interface Fonts {
    val sourceSansProBlack: Font
    val sourceSansProBlackItalic: Font
    val sourceSansProBold: Font
    val sourceSansProBoldItalic: Font
    val sourceSansProExtraLight: Font
    val sourceSansProExtraLightItalic: Font
    val sourceSansProItalic: Font
    val sourceSansProLight: Font
    val sourceSansProLightItalic: Font
    val sourceSansProRegular: Font
    val sourceSansProSemiBold: Font
    val sourceSansProSemiBoldItalic: Font
}
