/*
 * Emits the snackbar's children inside a MotionLayout scope: an optional icon, an optional title,
 * the message and an optional clickable action label. Each child carries a layoutId ("ref_icon",
 * "ref_title", "ref_description", "ref_action") that the constraint sets use to place it. A child
 * left out because its argument is null has nothing to match.
 */
package app.brisaria.android.common.design.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.InvalidationStrategy
import androidx.constraintlayout.compose.MotionLayoutScope

import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography

internal class SnackbarConstraintLayout3(
    val contentUpdateTracker: MutableState<Unit>,
    val invalidator: InvalidationStrategy,
    val compositionSourceRef: Ref<CompositionSource>,
    val iconResId: Int?,
    val title: String?,
    val colorScheme: ColorScheme,
    val message: String,
    val actionLabel: String?,
    val actionListener: (() -> Unit)?,
) {
    @Composable
    operator fun invoke(scope: MotionLayoutScope) {
        // Writes the tracker each time this content composes, so whatever observes
        // contentUpdateTracker can respond to the content recomposing.
        contentUpdateTracker.value = Unit
        // The source is labelled Content only when the invalidation strategy has no observed-state
        // callback and the source is still Unknown; any other source is kept.
        if (invalidator.onObservedStateChange == null &&
            compositionSourceRef.value == CompositionSource.Unknown
        ) {
            compositionSourceRef.value = CompositionSource.Content
        }
        // The icon is 30.dp high and small plus large spacing wide. Small spacing is taken from
        // that width as end padding, leaving that gap before the title.
        if (iconResId != null) {
            Image(
                painterResource(id = iconResId),
                "Info snackbar icon",
                Modifier
                    .layoutId(layoutId = "ref_icon")
                    .height(height = 30.dp)
                    .width(width = brisariaSpacing.small + brisariaSpacing.large)
                    .padding(end = brisariaSpacing.small),
                contentScale = ContentScale.Fit,
            )
        }
        if (title != null) {
            Text(
                title,
                modifier =
                    Modifier.layoutId(layoutId = "ref_title"),
                color = colorScheme.onPrimary,
                textAlign = TextAlign.Start,
                minLines = 1,
                style = refTypography.bodyMidBold,
            )
        }
        // The message is emitted on every pass, so "ref_description" always exists while the other
        // three ids depend on nullable arguments.
        Text(
            message,
            modifier =
                Modifier.layoutId(layoutId = "ref_description"),
            color = colorScheme.onPrimary,
            textAlign = TextAlign.Start,
            minLines = 1,
            style = refTypography.bodyMidRegular,
        )

        if (actionLabel != null) {
            Text(
                actionLabel,
                modifier =
                    Modifier.layoutId(layoutId = "ref_action")
                        .padding(start = brisariaSpacing.small)
                        .wrapContentHeight()
                        .clickable(
                            onClick = remember(actionListener) { { actionListener?.invoke() } },
                        ),
                color = colorScheme.secondary,
                minLines = 1,
                style = refTypography.labelLarge,
            )
        }
    }
}
