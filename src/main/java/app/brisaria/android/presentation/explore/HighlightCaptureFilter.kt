/*
 * Models highlight filters as a closed set of kinds, each carrying its own data plus an id and an
 * ARGB colour int. Most kinds default to the blue map colour, while AllCaptures and OnlyEdges are
 * fixed green singletons.
 */
package app.brisaria.android.presentation.explore

import androidx.compose.ui.graphics.toArgb

import app.brisaria.android.common.design.theme.colors.lightColors
import app.brisaria.android.common.design.theme.colors.mapBlau
import app.brisaria.android.common.design.theme.colors.mapGreen
import app.brisaria.android.domain.model.capture.EditableCapture
import app.brisaria.android.playground.common.VpsSequenceResults

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.mapbox.mapboxsdk.geometry.LatLng

sealed class HighlightCaptureFilter(val id: String, val color: Int) {
    class LocalCaptureFilter(
        filterId: String,
        val captures: List<EditableCapture>,
        color: Int = lightColors.mapBlau.toArgb(),
    ) : HighlightCaptureFilter(filterId, color)

    /**
     * The id is fixed, so any two WvpsFilter instances share the same id.
     */
    class WvpsFilter(val wvpsResults: List<VpsSequenceResults>) :
        HighlightCaptureFilter("wvps", lightColors.mapBlau.toArgb())

    /**
     * The user id doubles as the filter id.
     */
    class UserFilter(userId: String, color: Int = lightColors.mapBlau.toArgb()) :
        HighlightCaptureFilter(userId, color)

    /**
     * Unlike the other kinds, the colour has no default and must be given.
     */
    class BlockedAddresses(val areas: List<LatLng>, color: Int) :
        HighlightCaptureFilter("blocked_addresses", color)

    /**
     * Each inner list is one group of points; lineThickness and circleRadius default to 1 and 2.
     */
    class LocationFilter(
        id: String,
        val locations: List<List<LatLng>>,
        val lineThickness: Float = 1f,
        val circleRadius: Float = 2f,
        color: Int = lightColors.mapBlau.toArgb(),
    ): HighlightCaptureFilter(id, color)

    @DataClassGenerate(toString = Mode.OMIT, equalsHashCode = Mode.OMIT)
    data object AllCaptures : HighlightCaptureFilter(
        "all_captures",
        lightColors.mapGreen.toArgb(),
    )

    @DataClassGenerate(toString = Mode.OMIT, equalsHashCode = Mode.OMIT)
    data object OnlyEdges : HighlightCaptureFilter(
        "all_captures_only_edges",
        lightColors.mapGreen.toArgb(),
    )
}
