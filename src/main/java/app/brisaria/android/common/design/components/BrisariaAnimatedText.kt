package app.brisaria.android.common.design.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animateValue
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.sp
import app.brisaria.android.common.design.theme.typography.refTypography

/**
 * An animated text that replaces the given [placeholder] in [text] with the [animatedTexts].
 * Does not work with multiline texts.
 *
 * @param modifier The modifier to apply to this layout.
 * @param textStyle The [TextStyle] to be applied to the text.
 * @param color The [Color] to apply to the text
 * @param text The text to display including the [placeholder]
 * @param placeholder The placeholder that will be replaced with the animated value
 * @param animatedTexts List of the values that should be replaced in the [text]
 */
@Composable
fun BrisariaAnimatedText(
    modifier: Modifier = Modifier,
    textStyle: TextStyle,
    color: Color,
    text: String,
    placeholder: String,
    animatedTexts: List<String>
) {
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val inlineContentId = "inlineContent"

    val infiniteTransition = rememberInfiniteTransition("")

    // Steps the index linearly from 0 to size over size * DISPLAY_TIME_OF_VALUE ms, then
    // restarts. Ten values give a 20000 ms cycle. animatedTexts must not be empty, since the
    // current index is read from it below.
    val animationIndex = infiniteTransition.animateValue(
        initialValue = 0,
        targetValue = animatedTexts.size,
        typeConverter = Int.VectorConverter,
        animationSpec = infiniteRepeatable(
            animation = tween(
                animatedTexts.size * DISPLAY_TIME_OF_VALUE,
                easing = LinearEasing
            )
        ),
        label = ""
    )

    // The slot is sized to the tallest value, measured once per list, so the line height stays
    // fixed as values rotate.
    val placeholderHeight = remember(animatedTexts) {
        var maxHeight = 0.sp
        animatedTexts.forEach {
            val size = textMeasurer.measure(it, textStyle).size.height
            val height = with(density) { size.toSp() }
            if (height.value > maxHeight.value) {
                maxHeight = height
            }
        }
        maxHeight
    }

    // Uses the widest value so the text after the slot does not shift when a shorter value is
    // shown.
    val placeholderWidth = remember(animatedTexts) {
        var maxWidth = 0.sp
        animatedTexts.forEach {
            val size = textMeasurer.measure(it, textStyle).size.width
            val width = with(density) { size.toSp() }
            if (width.value > maxWidth.value) {
                maxWidth = width
            }
        }
        maxWidth
    }

    val annotatedText = buildAnnotatedString {
        val strings = text.split(placeholder)
        strings.forEachIndexed { index, s ->
            append(s)

            // split yields one more part than there are placeholder matches, so the slot goes
            // between parts only. Example: "a X b" split on "X" gives ["a ", " b"] and one slot
            // after "a ". With no match there is a single part, and the slot is appended after the
            // whole text.
            if (index < strings.size - 1 || strings.size == 1) {
                appendInlineContent(
                    inlineContentId,
                    animatedTexts[animationIndex.value.coerceAtMost(animatedTexts.lastIndex)]
                )
            }
        }
    }
    val inlineContent = mapOf(
        Pair(
            inlineContentId,
            InlineTextContent(
                placeholder = Placeholder(
                    placeholderWidth,
                    placeholderHeight,
                    PlaceholderVerticalAlign.Bottom,
                ),
            ) { animatedString ->
                AnimatedContent(
                    targetState = animatedString,
                    label = "",
                    modifier = Modifier.fillMaxWidth(),
                    transitionSpec = {
                        (slideInVertically(
                            animationSpec = tween(TRANSITION_TIME)
                        ) { it } togetherWith
                            slideOutVertically(
                                animationSpec = tween(TRANSITION_TIME)
                            ) { -it })
                    }
                ) {
                    Text(text = it, modifier = Modifier.fillMaxWidth(), color = color, style = textStyle)
                }
            }
        )
    )
    BasicText(
        text = annotatedText,
        modifier = modifier,
        style = textStyle,
        inlineContent = inlineContent,
        color = { color }
    )
}

/**
 * Both durations are in milliseconds. TRANSITION_TIME fits inside the time each value is shown.
 */
private const val DISPLAY_TIME_OF_VALUE = 2000
private const val TRANSITION_TIME = 750

@Preview(showSystemUi = true, showBackground = true)
@Composable
fun PreviewAnimatedText() {
    BrisariaAnimatedText(
        textStyle = refTypography.bodyMidRegular,
        color = MaterialTheme.colorScheme.primary,
        text = "Head outside to start capturing and complete PLACEHOLDER",
        placeholder = "PLACEHOLDER",
        animatedTexts = listOf(
            "the world",
            "Chicago",
            "Seattle",
            "Dallas",
            "Zurich",
            "Bern",
            "London",
            "New York",
            "Berlin",
            "Paris"
        )
    )
}
