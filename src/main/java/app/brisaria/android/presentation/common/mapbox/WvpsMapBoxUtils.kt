/*
 * Draws localization results on a Mapbox style as two GeoJSON-backed layers: rotated position
 * icons and lines that connect positions. The two convert functions turn a list of
 * VpsSequenceResults into FeatureCollections. The points are colored by result state, and each
 * Success also gets a line from its original position to its vps position. highlightWvpsResult
 * pushes both collections into sources that it creates on first use. Sources, layers and icon
 * images are keyed by fixed ids, so later calls only replace the GeoJSON data, and
 * removeWvpsLayers takes them all out again. The symbol layer reads the color and rotation
 * properties written by the point converter, so keys and values must stay in agreement on both
 * sides.
 */
package app.brisaria.android.presentation.common.mapbox

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.graphics.drawable.toBitmapOrNull

import app.brisaria.android.playground.common.VpsSequenceResults
import app.brisaria.android.presentation.BrisariaApplication

import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.mapboxsdk.style.sources.Source
import com.brisaria.app.R

/**
 * Keeps no state of its own; everything lives in the Style passed in and is found again through
 * the id constants below.
 */
object WvpsMapBoxUtils {
    private const val WVPS_ON_DEVICE_IMAGES_LAYER_ID =
        "WVPS_ON_DEVICE_IMAGES_LAYER_ID"
    private const val WVPS_ON_DEVICE_IMAGES_GEOJSON_SOURCE_ID =
        "WVPS_ON_DEVICE_IMAGES_GEOJSON_SOURCE_ID"
    private const val WVPS_ON_DEVICE_LINES_LAYER_ID =
        "WVPS_ON_DEVICE_LINES_LAYER_ID"
    private const val WVPS_ON_DEVICE_LINES_GEOJSON_SOURCE_ID =
        "WVPS_ON_DEVICE_LINES_GEOJSON_SOURCE_ID"

    /**
     * Names under which the icon bitmaps are registered in the style; the match expression
     * resolves to one of these, and removeWvpsLayers removes them by the same names.
     */
    private const val GREY_POSITION_ICON = "MLY_OBJECT_POST_GREY"
    private const val GREEN_POSITION_ICON = "MLY_OBJECT_POST_GREEN"
    private const val BLUE_POSITION_ICON = "MLY_OBJECT_POST_BLUE"
    private const val RED_POSITION_ICON = "MLY_OBJECT_POST_RED"

    /**
     * Values stored in each point's color property: red for Fail, grey for Loading, blue for a
     * Success's original position and green for its vps position.
     */
    private const val PROPERTY_COLOR_GREY = "mly_color_grey"
    private const val PROPERTY_COLOR_GREEN = "mly_color_green"
    private const val PROPERTY_COLOR_BLUE = "mly_color_blue"
    private const val PROPERTY_COLOR_RED = "mly_color_red"

    /**
     * Feature property keys shared by convertWvpsResultsToPoint and the symbol layer's
     * expressions; renaming only one side leaves icons unmatched or unrotated.
     */
    private const val PROPERTY_COLOR = "mly_color"
    private const val PROPERTY_ROTATION = "mly_rotation"
    private const val LINE_WIDTH = 1F

    /**
     * On every call both sources get their data replaced, while sources, layers and icons are
     * added only when their id is not yet present in the style. Calling it repeatedly with fresh
     * collections therefore just refreshes what is drawn.
     */
    fun highlightWvpsResult(
        style: Style,
        images: FeatureCollection,
        lines: FeatureCollection
    ) {

        // An empty source is created first so that setGeoJson below has something to update.
        if (style.getSource(WVPS_ON_DEVICE_LINES_GEOJSON_SOURCE_ID) == null) {
            style.addSource(
                GeoJsonSource(
                    WVPS_ON_DEVICE_LINES_GEOJSON_SOURCE_ID,
                )
            )
        }
        // The safe cast gives null if a different kind of source holds this id, and in that case
        // the lines are not set.
        val linesSource =
            (style.getSourceAs<Source>(WVPS_ON_DEVICE_LINES_GEOJSON_SOURCE_ID) as? GeoJsonSource)
        linesSource?.setGeoJson(lines)
        // Add a line layer for lines between original and new lat lng
        if (style.getLayer(WVPS_ON_DEVICE_LINES_LAYER_ID) == null) {
            // Draws every connector in the same colour (41, 117, 163) at 0.8 opacity and hides it
            // below zoom 6, so the lines need no per-feature properties.
            style.addLayer(
                LineLayer(
                    WVPS_ON_DEVICE_LINES_LAYER_ID,
                    WVPS_ON_DEVICE_LINES_GEOJSON_SOURCE_ID
                ).withProperties(
                    PropertyFactory.lineColor(
                        Expression.color(
                            Color(
                                red = 41, green = 117, blue = 163,
                            ).toArgb()
                        )
                    ),
                    PropertyFactory.lineWidth(LINE_WIDTH),
                    PropertyFactory.lineOpacity(0.8F)
                ).withSourceLayer(WVPS_ON_DEVICE_LINES_GEOJSON_SOURCE_ID)
                    .apply {
                        minZoom = 6F
                    }
            )
        }
        // The images source also marks that all four icons were registered, because it is added
        // only after the last icon succeeds; while it exists this whole block is skipped.
        if (style.getSource(WVPS_ON_DEVICE_IMAGES_GEOJSON_SOURCE_ID) == null) {
            // Add icons if they are not added yet
            (BrisariaApplication.appContext.getDrawable(
                R.drawable.ic_wvps_position_green
            )?.toBitmapOrNull())?.let {
                // Each "?: return" leaves the method as soon as a drawable cannot be loaded or
                // turned into a bitmap. When that happens, neither the images source nor the
                // symbol layer is created on this call, and the block runs again on the next call.
                style.addImage(
                    GREEN_POSITION_ICON,
                    it
                )
            } ?: return
            (BrisariaApplication.appContext.getDrawable(
                R.drawable.ic_wvps_position_blue
            )?.toBitmapOrNull())?.let {
                style.addImage(
                    BLUE_POSITION_ICON,
                    it
                )
            }
                ?: return
            (BrisariaApplication.appContext.getDrawable(
                R.drawable.ic_wvps_position_grey
            )?.toBitmapOrNull())?.let {
                style.addImage(
                    GREY_POSITION_ICON,
                    it
                )
            }
                ?: return
            (BrisariaApplication.appContext.getDrawable(
                R.drawable.ic_wvps_position_red
            )?.toBitmapOrNull())?.let { style.addImage(RED_POSITION_ICON, it) }
                ?: return

            style.addSource(
                GeoJsonSource(
                    WVPS_ON_DEVICE_IMAGES_GEOJSON_SOURCE_ID,
                )
            )
        }

        // Add a symbol layer for the result positions
        val vpsImagesSource =
            (style.getSourceAs<Source>(WVPS_ON_DEVICE_IMAGES_GEOJSON_SOURCE_ID) as? GeoJsonSource)
        // Point data is replaced on every call, even when the symbol layer already exists.
        vpsImagesSource?.setGeoJson(images)
        // The match turns the color property into an icon name, and a missing or unknown value
        // falls back to the grey icon. For example, a Fail feature with mly_color = mly_color_red
        // gets MLY_OBJECT_POST_RED.
        if (style.getLayer(WVPS_ON_DEVICE_IMAGES_LAYER_ID) == null) {
            // Map jsonProperty to match color
            val imageField = Expression.match(
                Expression.get(PROPERTY_COLOR),
                Expression.literal(GREY_POSITION_ICON),
                Expression.stop(Expression.literal(PROPERTY_COLOR_RED), Expression.literal(
                    RED_POSITION_ICON)
                ),
                Expression.stop(Expression.literal(PROPERTY_COLOR_BLUE), Expression.literal(
                    BLUE_POSITION_ICON)
                ),
                Expression.stop(Expression.literal(PROPERTY_COLOR_GREY), Expression.literal(
                    GREY_POSITION_ICON)
                ),
                Expression.stop(Expression.literal(PROPERTY_COLOR_GREEN), Expression.literal(
                    GREEN_POSITION_ICON)
                ),
            )
            // Symbols show only from zoom 14 at 0.15 scale. Overlap is allowed so close positions
            // are all drawn, and each icon is rotated by its feature's azimuth from the rotation
            // property.
            style.addLayer(
                SymbolLayer(
                    WVPS_ON_DEVICE_IMAGES_LAYER_ID,
                    WVPS_ON_DEVICE_IMAGES_GEOJSON_SOURCE_ID
                ).apply {
                    minZoom = 14F
                }.withProperties(
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconSize(0.15F),
                    PropertyFactory.iconImage(imageField),
                    PropertyFactory.iconRotate(Expression.get(PROPERTY_ROTATION))
                ).withSourceLayer(WVPS_ON_DEVICE_IMAGES_GEOJSON_SOURCE_ID)
            )
        }

    }

    /**
     * Produces one feature per Fail or Loading entry and two per Success, with ids that combine a
     * state prefix and the list index. For example, [Fail, Success, Loading] gives f0, s1, o1 and
     * l2, which is four features in input order.
     */
    fun convertWvpsResultsToPoint(vpsResults: List<VpsSequenceResults>): FeatureCollection {
        val imagesList = arrayListOf<Feature>()
        vpsResults.mapIndexed { index, vpsSequenceResults ->
            when (vpsSequenceResults) {
                is VpsSequenceResults.Fail -> {
                    // Fail and Loading both plot the original position with its azimuth; only the
                    // color value and the id prefix differ.
                    val property = JsonObject()
                    property.addProperty(
                        PROPERTY_COLOR,
                        PROPERTY_COLOR_RED
                    )
                    property.addProperty(
                        PROPERTY_ROTATION,
                        vpsSequenceResults.original.azimuth
                    )
                    val feature = Feature.fromGeometry(
                        Point.fromLngLat(
                            vpsSequenceResults.original.latLong.longitude,
                            vpsSequenceResults.original.latLong.latitude
                        ),
                        property,
                        "f$index"
                    )
                    imagesList.add(feature)
                }
                is VpsSequenceResults.Loading -> {
                    val property = JsonObject()
                    property.addProperty(
                        PROPERTY_COLOR,
                        PROPERTY_COLOR_GREY
                    )
                    property.addProperty(
                        PROPERTY_ROTATION,
                        vpsSequenceResults.original.azimuth
                    )
                    val feature = Feature.fromGeometry(
                        Point.fromLngLat(
                            vpsSequenceResults.original.latLong.longitude,
                            vpsSequenceResults.original.latLong.latitude
                        ),
                        property,
                        "l$index"
                    )
                    imagesList.add(feature)
                }
                is VpsSequenceResults.Success -> {
                    // A Success first plots its original position in blue, using the original
                    // azimuth.
                    val gpsProp = JsonObject()
                    gpsProp.addProperty(
                        PROPERTY_COLOR,
                        PROPERTY_COLOR_BLUE
                    )
                    gpsProp.addProperty(
                        PROPERTY_ROTATION,
                        vpsSequenceResults.original.azimuth
                    )
                    val gpsPointClusterFeature = Feature.fromGeometry(
                        Point.fromLngLat(
                            vpsSequenceResults.original.latLong.longitude,
                            vpsSequenceResults.original.latLong.latitude
                        ),
                        gpsProp,
                        "s$index"
                    )
                    imagesList.add(gpsPointClusterFeature)

                    // A second feature at the vps position, with the vps azimuth, is drawn green
                    // so the two positions can be compared.
                    val vpsProp = JsonObject()
                    vpsProp.addProperty(
                        PROPERTY_COLOR,
                        PROPERTY_COLOR_GREEN
                    )
                    vpsProp.addProperty(
                        PROPERTY_ROTATION,
                        vpsSequenceResults.vps.azimuth
                    )
                    val vpsPointClusterFeature = Feature.fromGeometry(
                        Point.fromLngLat(
                            vpsSequenceResults.vps.latLong.longitude,
                            vpsSequenceResults.vps.latLong.latitude
                        ),
                        vpsProp,
                        "o$index"
                    )
                    imagesList.add(vpsPointClusterFeature)
                }
            }

        }
        return FeatureCollection.fromFeatures(imagesList)
    }

    /**
     * Only Success entries yield lines, so an input made only of Fail or Loading entries, or an
     * empty list, returns an empty collection.
     */
    fun convertWvpsResultsToLines(vpsResults: List<VpsSequenceResults>): FeatureCollection {
        val vpsLines = arrayListOf<Feature>()
        vpsResults.forEachIndexed { index, vpsSequenceResults ->
            if (vpsSequenceResults is VpsSequenceResults.Success) {
                // Each line runs from the original position to the vps position, the same two
                // points drawn blue and green. Its properties are empty because the line layer
                // styles all lines alike, and the id uses the list index; index 3 gives mly_p_o_3.
                vpsSequenceResults.vps?.let { vpsImage ->
                    val feature = Feature.fromGeometry(
                        LineString.fromLngLats(
                            listOf(
                                Point.fromLngLat(
                                    vpsSequenceResults.original.latLong.longitude,
                                    vpsSequenceResults.original.latLong.latitude
                                ),
                                Point.fromLngLat(
                                    vpsImage.latLong.longitude,
                                    vpsImage.latLong.latitude
                                )
                            )
                        ), JsonObject(), "mly_p_o_$index"
                    )
                    vpsLines.add(feature)
                }
            }
        }
        return FeatureCollection.fromFeatures(vpsLines)
    }

    /**
     * Each removal runs only when its layer or source is found, so calling this without an earlier
     * highlight changes nothing. Every layer is removed before the source it reads from.
     */
    fun removeWvpsLayers(style: Style) {
        style.getLayer(WVPS_ON_DEVICE_IMAGES_LAYER_ID)?.let {
            style.removeLayer(it)
        }
        // The icons are removed together with the images source, mirroring how they are added. If
        // the source was never created because a drawable failed, any icons already added stay in
        // the style.
        style.getSource(WVPS_ON_DEVICE_IMAGES_GEOJSON_SOURCE_ID)?.let {
            style.removeImage(GREY_POSITION_ICON)
            style.removeImage(GREEN_POSITION_ICON)
            style.removeImage(RED_POSITION_ICON)
            style.removeImage(BLUE_POSITION_ICON)
            style.removeSource(it)
        }

        style.getLayer(WVPS_ON_DEVICE_LINES_LAYER_ID)?.let {
            style.removeLayer(it)
        }
        // The lines source goes last, after its layer, which leaves the style as it was before the
        // first highlight.
        style.getSource(WVPS_ON_DEVICE_LINES_GEOJSON_SOURCE_ID)?.let {
            style.removeSource(it)
        }
    }

}
