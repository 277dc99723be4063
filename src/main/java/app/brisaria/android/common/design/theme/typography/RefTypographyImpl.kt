/*
 * Defines the app's reference text styles as fixed Compose TextStyle values, all built from the
 * sansPro family with normal style and unspecified line breaking, so only size, weight and line
 * height vary between them. Styles come in groups that share one size and line height and differ
 * only by weight: Normal for plain or Regular entries, SemiBold for Medium entries, Bold for Bold
 * entries. The object is handed out through refTypography, and the Material theme typography picks
 * its slots from these properties.
 */
package app.brisaria.android.common.design.theme.typography

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.sp

/**
 * As a Kotlin object, every style is built once on first use, and the same TextStyle instances are
 * shared by all readers, so editing a value here changes every slot mapped to it.
 */
internal object RefTypographyImpl : RefTypography {
  /**
   * Headline group at 32sp with a 36sp line height; the Bold variant keeps both numbers and only
   * raises the weight, so text in either style takes the same vertical space.
   */
  override val headlineLarge: TextStyle =
      TextStyle(
          fontSize = 32.sp,
          fontWeight = FontWeight.Normal,
          fontStyle = FontStyle.Normal,
          fontFamily = sansPro,
          lineHeight = 36.sp,
          lineBreak = LineBreak.Unspecified)
  override val headlineLargeBold: TextStyle =
      TextStyle(
          fontSize = 32.sp,
          fontWeight = FontWeight.Bold,
          fontStyle = FontStyle.Normal,
          fontFamily = sansPro,
          lineHeight = 36.sp,
          lineBreak = LineBreak.Unspecified)
  override val headlineSmall: TextStyle =
      TextStyle(
          fontSize = 24.sp,
          fontWeight = FontWeight.SemiBold,
          fontStyle = FontStyle.Normal,
          fontFamily = sansPro,
          lineHeight = 28.sp,
          lineBreak = LineBreak.Unspecified)
  override val titleLarge: TextStyle =
      TextStyle(
          fontSize = 22.sp,
          fontWeight = FontWeight.Normal,
          fontStyle = FontStyle.Normal,
          fontFamily = sansPro,
          lineHeight = 24.sp,
          lineBreak = LineBreak.Unspecified)
  override val titleLargeMedium: TextStyle =
      TextStyle(
          fontSize = 22.sp,
          fontWeight = FontWeight.SemiBold,
          fontStyle = FontStyle.Normal,
          fontFamily = sansPro,
          lineHeight = 24.sp,
          lineBreak = LineBreak.Unspecified)
  override val titleLargeBold: TextStyle =
      TextStyle(
          fontSize = 22.sp,
          fontWeight = FontWeight.Bold,
          fontStyle = FontStyle.Normal,
          fontFamily = sansPro,
          lineHeight = 24.sp,
          lineBreak = LineBreak.Unspecified)
  /**
   * Body group at 16sp on 22sp lines, which gives 6sp of leading; the 14sp mid group below keeps
   * the same 6sp gap with 20sp lines.
   */
  override val bodyLargeRegular: TextStyle =
      TextStyle(
          fontSize = 16.sp,
          fontWeight = FontWeight.Normal,
          fontStyle = FontStyle.Normal,
          fontFamily = sansPro,
          lineHeight = 22.sp,
          lineBreak = LineBreak.Unspecified)
  override val bodyLargeMedium: TextStyle =
      TextStyle(
          fontSize = 16.sp,
          fontWeight = FontWeight.SemiBold,
          fontStyle = FontStyle.Normal,
          fontFamily = sansPro,
          lineHeight = 22.sp,
          lineBreak = LineBreak.Unspecified)
  override val bodyLargeBold: TextStyle =
      TextStyle(
          fontSize = 16.sp,
          fontWeight = FontWeight.Bold,
          fontStyle = FontStyle.Normal,
          fontFamily = sansPro,
          lineHeight = 22.sp,
          lineBreak = LineBreak.Unspecified)
  override val bodyMidRegular: TextStyle =
      TextStyle(
          fontSize = 14.sp,
          fontWeight = FontWeight.Normal,
          fontStyle = FontStyle.Normal,
          fontFamily = sansPro,
          lineHeight = 20.sp,
          lineBreak = LineBreak.Unspecified)
  override val bodyMidMedium: TextStyle =
      TextStyle(
          fontSize = 14.sp,
          fontWeight = FontWeight.SemiBold,
          fontStyle = FontStyle.Normal,
          fontFamily = sansPro,
          lineHeight = 20.sp,
          lineBreak = LineBreak.Unspecified)
  override val bodyMidBold: TextStyle =
      TextStyle(
          fontSize = 14.sp,
          fontWeight = FontWeight.Bold,
          fontStyle = FontStyle.Normal,
          fontFamily = sansPro,
          lineHeight = 20.sp,
          lineBreak = LineBreak.Unspecified)
  /**
   * Same size, weight and line height as bodyMidMedium, so the two render identically while
   * remaining separate properties.
   */
  override val labelLarge: TextStyle =
      TextStyle(
          fontSize = 14.sp,
          fontWeight = FontWeight.SemiBold,
          fontStyle = FontStyle.Normal,
          fontFamily = sansPro,
          lineHeight = 20.sp,
          lineBreak = LineBreak.Unspecified)
  /**
   * Label sizes drop to 12sp here and 11sp in labelSmall, but both keep labelLarge's 20sp line
   * height, so an 11sp label line is 9sp taller than its font size.
   */
  override val labelMedium: TextStyle =
      TextStyle(
          fontSize = 12.sp,
          fontWeight = FontWeight.SemiBold,
          fontStyle = FontStyle.Normal,
          fontFamily = sansPro,
          lineHeight = 20.sp,
          lineBreak = LineBreak.Unspecified)

  override val labelSmall: TextStyle =
      TextStyle(
          fontSize = 11.sp,
          fontWeight = FontWeight.SemiBold,
          fontStyle = FontStyle.Normal,
          fontFamily = sansPro,
          lineHeight = 20.sp,
          lineBreak = LineBreak.Unspecified)

  override val bodySmall: TextStyle =
      TextStyle(
          fontSize = 12.sp,
          fontWeight = FontWeight.Normal,
          fontStyle = FontStyle.Normal,
          fontFamily = sansPro,
          lineHeight = 16.sp,
          lineBreak = LineBreak.Unspecified)
  /**
   * Its weight is SemiBold, the same weight the Medium entries use, and it shares bodySmall's 12sp
   * size and 16sp line height.
   */
  override val bodySmallBold: TextStyle =
      TextStyle(
          fontSize = 12.sp,
          fontWeight = FontWeight.SemiBold,
          fontStyle = FontStyle.Normal,
          fontFamily = sansPro,
          lineHeight = 16.sp,
          lineBreak = LineBreak.Unspecified)
  /**
   * Caption group at 11sp on 13sp lines, leaving only 2sp of leading; captionMedium changes only
   * the weight, to SemiBold.
   */
  override val captionRegular: TextStyle =
      TextStyle(
          fontSize = 11.sp,
          fontWeight = FontWeight.Normal,
          fontStyle = FontStyle.Normal,
          fontFamily = sansPro,
          lineHeight = 13.sp,
          lineBreak = LineBreak.Unspecified)
  override val captionMedium: TextStyle =
      TextStyle(
          fontSize = 11.sp,
          fontWeight = FontWeight.SemiBold,
          fontStyle = FontStyle.Normal,
          fontFamily = sansPro,
          lineHeight = 13.sp,
          lineBreak = LineBreak.Unspecified)
  /**
   * Identical to captionRegular except for an 18sp line height instead of 13sp, which gives 7sp of
   * leading for the same 11sp text.
   */
  override val captionSpecial: TextStyle =
      TextStyle(
          fontSize = 11.sp,
          fontWeight = FontWeight.Normal,
          fontStyle = FontStyle.Normal,
          fontFamily = sansPro,
          lineHeight = 18.sp,
          lineBreak = LineBreak.Unspecified)
}
