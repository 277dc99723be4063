/*
 * Builds each Source Sans Pro face from its bundled font resource, tagging it with the weight and
 * style a FontFamily uses to pick it for a text style. All twelve weight and style pairs are
 * distinct, so no two faces compete for the same request.
 */
package app.brisaria.android.common.design.theme.typography

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontLoadingStrategy
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import com.brisaria.app.R

internal class FontsImpl : Fonts {
    /**
     * Every face uses FontLoadingStrategy.Async, so text may first draw in a fallback font and
     * switch once the face has loaded.
     */
    override val sourceSansProBlack =
        Font(R.font.SourceSansPro_Black, FontWeight.Black, FontStyle.Normal, FontLoadingStrategy.Async)
    override val sourceSansProBlackItalic =
        Font(R.font.SourceSansPro_BlackItalic, FontWeight.Black, FontStyle.Italic, FontLoadingStrategy.Async)
    override val sourceSansProBold =
        Font(R.font.SourceSansPro_Bold, FontWeight.Bold, FontStyle.Normal, FontLoadingStrategy.Async)
    override val sourceSansProBoldItalic =
        Font(R.font.SourceSansPro_BoldItalic, FontWeight.Bold, FontStyle.Italic, FontLoadingStrategy.Async)
    override val sourceSansProExtraLight =
        Font(R.font.SourceSansPro_ExtraLight, FontWeight.ExtraLight, FontStyle.Normal, FontLoadingStrategy.Async)
    override val sourceSansProExtraLightItalic =
        Font(
            R.font.SourceSansPro_ExtraLightItalic,
            FontWeight.ExtraLight,
            FontStyle.Italic,
            FontLoadingStrategy.Async,
        )
    /**
     * Plain italic pairs Normal weight (400) with Italic; its upright twin is sourceSansProRegular
     * below.
     */
    override val sourceSansProItalic =
        Font(R.font.SourceSansPro_Italic, FontWeight.Normal, FontStyle.Italic, FontLoadingStrategy.Async)
    override val sourceSansProLight =
        Font(R.font.SourceSansPro_Light, FontWeight.Light, FontStyle.Normal, FontLoadingStrategy.Async)
    override val sourceSansProLightItalic =
        Font(R.font.SourceSansPro_LightItalic, FontWeight.Light, FontStyle.Italic, FontLoadingStrategy.Async)
    override val sourceSansProRegular =
        Font(R.font.SourceSansPro_Regular, FontWeight.Normal, FontStyle.Normal, FontLoadingStrategy.Async)
    /**
     * SemiBold is weight 600; no face declares Medium (500), so requests for Medium are served by
     * the family's nearest-weight matching.
     */
    override val sourceSansProSemiBold =
        Font(R.font.SourceSansPro_SemiBold, FontWeight.SemiBold, FontStyle.Normal, FontLoadingStrategy.Async)
    override val sourceSansProSemiBoldItalic =
        Font(
            R.font.SourceSansPro_SemiBoldItalic,
            FontWeight.SemiBold,
            FontStyle.Italic,
            FontLoadingStrategy.Async,
        )
}
