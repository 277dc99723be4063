/*
 * Turns the twelve faces into the single sansPro FontFamily that text styles name, taken from a
 * private FontsImpl created once when this file's top-level values are first used.
 */
package app.brisaria.android.common.design.theme.typography

import androidx.compose.ui.text.font.FontFamily

private val fonts: Fonts = FontsImpl()

val sansPro =
    FontFamily(
        fonts.sourceSansProBlack,
        fonts.sourceSansProBlackItalic,
        fonts.sourceSansProBold,
        fonts.sourceSansProBoldItalic,
        fonts.sourceSansProExtraLight,
        fonts.sourceSansProExtraLightItalic,
        fonts.sourceSansProItalic,
        fonts.sourceSansProLight,
        fonts.sourceSansProLightItalic,
        fonts.sourceSansProRegular,
        fonts.sourceSansProSemiBold,
        fonts.sourceSansProSemiBoldItalic,
    )
