/*
 * Builds the profile's captures section inside a lazy list from already converted CapturesListItem
 * values. capturesListItem picks one of three layouts: placeholder rows, an empty-state
 * invitation, or a map preview followed by titled groups of rows. Each CaptureItem becomes a
 * CaptureRow. When deletion is enabled and the capture is a CaptureSequence, it becomes a
 * DeletableCaptureRow, which wraps the same row in a swipe box. The actual deletion is left to the
 * caller's onDeleteCapture, which gets two callbacks built from the row's own state holders.
 */
@file:JvmName("CapturesListItemKt")

package app.brisaria.android.presentation.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.brisaria.android.common.design.components.BrisariaButton
import app.brisaria.android.common.design.components.BrisariaButtonVisualType
import app.brisaria.android.common.design.components.BrisariaLoadingRectangle
import app.brisaria.android.common.design.theme.spacing.brisariaSpacing
import app.brisaria.android.common.design.theme.typography.refTypography
import app.brisaria.android.data.captures.local.CaptureSequence
import app.brisaria.android.domain.model.capture.Capture
import app.brisaria.android.domain.model.map.MapStyle
import app.brisaria.android.presentation.explore.HighlightCaptureFilter
import app.brisaria.android.presentation.formatDate
import com.brisaria.app.R

/**
 * Convert a capture to [CapturesListItem.CaptureItem].
 *
 * @receiver the capture to be converted to [CapturesListItem].
 */
internal fun Capture.toCapturesListItem() = CapturesListItem.CaptureItem(this)

/**
 * Convert a list of [Capture] to a list of [CapturesListItem].
 */
internal fun List<Capture>.toCapturesListItems() = map { it.toCapturesListItem() }

/**
 * The captures section of a lazy list: the previewed capture on a map, then the captures to upload and the
 * uploaded ones, each under its title. While loading, placeholder rows stand in
 * for the list; with no captures at all, an invitation to start capturing. A capture to upload can
 * be swiped away to delete it when onDelete is set.
 */
internal fun LazyListScope.capturesListItem(
    capturedImages: List<CapturesListItem>,
    capturesToUpload: List<CapturesListItem>,
    modifier: Modifier = Modifier,
    mapStyle: MapStyle,
    previewedImage: Capture?,
    highlightCaptureFilters: List<HighlightCaptureFilter>,
    onNavigateToCamera: () -> Unit,
    onNavigateToCapture: (Capture) -> Unit,
    onNavigateToMap: () -> Unit,
    isLoading: Boolean,
    onDelete: Boolean = true,
    onDeleteCapture: (CaptureSequence, () -> Unit, () -> Unit) -> Unit,
) {
    // Loading overrides any data passed in. The early return means no map, titles or rows are
    // emitted, only three placeholders of 56 dp each.
    if (isLoading) {
        items(3) { BrisariaLoadingRectangle(modifier.padding(vertical = brisariaSpacing.XS), height = 56.dp) }
        return
    }
    // The empty state shows only when both groups are empty, since one non-empty group is enough
    // to skip it. Returning here also keeps the map preview out.
    if (capturedImages.isEmpty() && capturesToUpload.isEmpty()) {
        // Fixed keys like this one and "capturesMap" keep item identity stable when the lazy list
        // recomposes.
        item(key = "capturesEmpty") {
            Column(modifier.padding(vertical = brisariaSpacing.small)) {
                Text(stringResource(R.string.capture_section_empty_title), style = refTypography.bodyLargeBold)
                Text(stringResource(R.string.capture_section_empty_description), style = refTypography.bodyMidRegular)
                BrisariaButton(
                    type = BrisariaButtonVisualType.FILL_PRIMARY_MEDIUM_FIXED,
                    modifier = Modifier.padding(top = brisariaSpacing.XS),
                    text = stringResource(R.string.capture_section_empty_button),
                    onClick = onNavigateToCamera,
                )
            }
        }
        return
    }
    // The previewed capture on a map that highlights the captures; a tap opens the map.
    previewedImage?.location?.let { location ->
        item(key = "capturesMap") {
            // This item is skipped entirely when previewedImage is null or has no location. The
            // map area has a fixed height of 180 dp.
            Column(modifier.padding(vertical = brisariaSpacing.XS).height(180.dp)) {
                with(CaptureMapPreview(highlightCaptureFilters, location, mapStyle, onNavigateToMap)) { Content() }
            }
        }
    }
    // Pairs each title resource with its group in display order, with captures to upload first.
    // The filter drops an empty group, so neither its title nor its rows appear. For example,
    // nothing to upload and five uploaded captures gives one uploaded title and five rows.
    listOf(
        R.string.capture_section_title_to_upload to capturesToUpload,
        R.string.capture_section_title_uploaded to capturedImages,
    ).filter { it.second.isNotEmpty() }.forEach { (title, captures) ->
        item(key = "capturesTitle$title") {
            // The key on this title item embeds the title's resource id, so the two titles never
            // share a key.
            Text(
                stringResource(title),
                modifier.padding(top = brisariaSpacing.small),
                style = refTypography.titleLargeMedium,
            )
        }
        // Row keys for both groups come from CapturesListItemId. Lazy list keys must be unique
        // across the whole list, including the title and map keys.
        items(captures, key = CapturesListItemId) { item ->
            when (item) {
                // A Loading entry inside a group draws the same placeholder as the loading state,
                // one per entry.
                CapturesListItem.Loading -> BrisariaLoadingRectangle(modifier.padding(vertical = brisariaSpacing.XS), height = 56.dp)
                is CapturesListItem.CaptureItem -> {
                    val capture = item.capture
                    // Only a CaptureSequence can be deleted, because onDeleteCapture takes one.
                    // Any other Capture, or any capture when onDelete is false, gets a plain row.
                    if (onDelete && capture is CaptureSequence) {
                        DeletableCaptureRow(capture, modifier, onNavigateToCapture, onDeleteCapture)
                    } else {
                        CaptureRow(capture, modifier, onNavigateToCapture)
                    }
                }
            }
        }
    }
}

@Composable
internal fun DeletableCaptureRow(
    capture: CaptureSequence,
    modifier: Modifier,
    onNavigateToCapture: (Capture) -> Unit,
    onDeleteCapture: (CaptureSequence, () -> Unit, () -> Unit) -> Unit,
) {
    // The deletion flag is remembered per capture id, so it is rebuilt if this call is reused for
    // a different capture. Once the flag is true, the row renders nothing.
    val isDeleted = remember(capture.id, calculation = IsDeletedStateFactory)
    if (isDeleted.value) return
    val scope = rememberCoroutineScope()
    val dismissState = rememberSwipeToDismissBoxState()
    val haptic = LocalHapticFeedback.current
    // A swipe to the start asks to delete the capture: a deletion hides the row, a refusal puts it back.
    LaunchedEffect(dismissState.currentValue) {
        // The effect restarts whenever the settled swipe value changes, including when it is
        // reset. So this step and the check below run on every change.
        HapticOnEndToStart(dismissState, haptic).run()
        // Only the end-to-start value sends the delete request. A reset back to the default value
        // re-runs the effect but calls nothing.
        if (dismissState.currentValue == androidx.compose.material3.SwipeToDismissBoxValue.EndToStart) {
            onDeleteCapture(capture, MarkDeletedAction(isDeleted), ResetDismissStateAction(scope, dismissState))
        }
    }
    // Start-to-end swipes are disabled, so EndToStart is the only dismissed value this box can
    // reach. The background is empty, so nothing is drawn behind the sliding row.
    SwipeToDismissBox(state = dismissState, enableDismissFromStartToEnd = false, backgroundContent = {}) {
        CaptureRow(capture, modifier, onNavigateToCapture)
    }
}

@Composable
internal fun CaptureRow(capture: Capture, modifier: Modifier, onNavigateToCapture: (Capture) -> Unit) {
    // The whole row is clickable. The click handler is remembered per capture and callback, so it
    // is not rebuilt on each recomposition.
    Column(
        modifier
            .fillMaxWidth()
            .clickable(onClick = remember(capture, onNavigateToCapture) { CaptureClickAction(onNavigateToCapture, capture) })
            .padding(vertical = brisariaSpacing.XS),
    ) {
        // The capture time is formatted in the capture's own time zone.
        Text(
            formatDate(capture.captureTimestampMillis, capture.captureTimeZone),
            style = refTypography.bodyLargeBold,
            color = MaterialTheme.colorScheme.onSurface,
        )
        // imagesNumber is passed twice: once to choose the plural form and once as the format
        // argument. For example, 1 selects the singular text and 12 selects the plural text filled
        // with 12.
        Text(
            pluralStringResource(R.plurals.sequence_card_title, capture.imagesNumber, capture.imagesNumber),
            style = refTypography.bodyMidRegular,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
