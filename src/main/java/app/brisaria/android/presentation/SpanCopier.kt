/*
 * Each constant pairs the span class it handles with copySpan, which adds the Compose equivalent
 * to the builder over the same start and end. copySpan casts the span without a check, so it must
 * only receive instances of that constant's spanClass.
 */
package app.brisaria.android.presentation

import android.graphics.Typeface
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

/**
 * The span kinds that Spannable.toAnnotatedString keeps: a link becomes an underlined string
 * annotation holding its URL, so a tap can be mapped to it; underline, bold and italic become
 * styles.
 */
enum class SpanCopier(val spanClass: Class<out Any>) {
    URL(URLSpan::class.java) {
        override fun copySpan(span: Any, start: Int, end: Int, builder: AnnotatedString.Builder) {
            // The annotation tag is the constant's name, "URL", so a tap handler looks the link up
            // under that tag at the tapped offset.
            builder.addStringAnnotation(name, (span as URLSpan).url, start, end)
            builder.addStyle(SpanStyle(textDecoration = TextDecoration.Underline), start, end)
        }
    },
    UNDERLINE(UnderlineSpan::class.java) {
        override fun copySpan(span: Any, start: Int, end: Int, builder: AnnotatedString.Builder) {
            builder.addStyle(SpanStyle(textDecoration = TextDecoration.Underline), start, end)
        }
    },
    STYLE(StyleSpan::class.java) {
        override fun copySpan(span: Any, start: Int, end: Int, builder: AnnotatedString.Builder) {
            // The style is a bit mask. BOLD_ITALIC sets both bits and gives bold and italic in one
            // SpanStyle, while NORMAL (0) gives a style with both fields null, which changes
            // nothing.
            val style = (span as StyleSpan).style
            builder.addStyle(
                SpanStyle(
                    fontWeight = if (style and Typeface.BOLD != 0) FontWeight.Bold else null,
                    fontStyle = if (style and Typeface.ITALIC != 0) FontStyle.Italic else null
                ), start, end
            )
        }
    };

    /**
     * Implemented by each constant for its own span class.
     */
    abstract fun copySpan(span: Any, start: Int, end: Int, builder: AnnotatedString.Builder)
}
