/*
 * Names the text styles the screens use, by role and size, with a weight suffix where several
 * weights exist; each one read through the companion resolves to RefTypographyImpl's value.
 */
package app.brisaria.android.common.design.theme.typography

import androidx.compose.ui.text.TextStyle

/**
 * Adding a style here also requires it in RefTypographyImpl, which the companion delegates to.
 */
interface RefTypography {
    val headlineLarge: TextStyle
    val headlineLargeBold: TextStyle
    val headlineSmall: TextStyle
    val titleLarge: TextStyle
    val titleLargeBold: TextStyle
    val titleLargeMedium: TextStyle
    val bodyLargeBold: TextStyle
    val bodyLargeMedium: TextStyle
    val bodyLargeRegular: TextStyle
    val bodyMidBold: TextStyle
    val bodyMidMedium: TextStyle
    val bodyMidRegular: TextStyle
    val bodySmall: TextStyle
    val bodySmallBold: TextStyle
    val labelLarge: TextStyle
    val labelMedium: TextStyle
    val labelSmall: TextStyle
    val captionMedium: TextStyle
    val captionRegular: TextStyle
    val captionSpecial: TextStyle

    /** Lets the styles be read as RefTypography.bodyLargeRegular as well. */
    companion object : RefTypography by RefTypographyImpl
}
