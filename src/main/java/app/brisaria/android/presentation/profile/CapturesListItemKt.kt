@file:JvmName("CapturesListItemKt")

package app.brisaria.android.presentation.profile

import app.brisaria.android.domain.model.capture.Capture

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
