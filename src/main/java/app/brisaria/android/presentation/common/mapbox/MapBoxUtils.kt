/*
 * Builds and maintains the layers of a Mapbox map: a shared vector tile source with image,
 * sequence and overview layers, color-by-age variants of those, highlight layers for a user's or a
 * selected sequence, GeoJSON layers for on-device captures and restricted areas, plus tap
 * hit-testing and location setup. Every layer function takes a Style, so callers first load one
 * through setMapStyle and pass it in. Layer ids are fixed constants, sometimes with a suffix, and
 * add functions check for an existing id before adding, so repeated calls update layers in place
 * rather than duplicate them. Base layers are inserted beneath the lowest highlight layer, and
 * after most changes moveLabelLayers lifts label and location layers back to the top, while
 * hit-testing finds layers again by their id prefixes.
 */
package app.brisaria.android.presentation.common.mapbox

import android.Manifest
import android.content.Context
import android.graphics.RectF
import android.text.TextPaint
import android.text.style.URLSpan
import androidx.annotation.RequiresPermission
import androidx.annotation.UiThread
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import app.brisaria.android.common.design.theme.colors.lightColors
import app.brisaria.android.common.design.theme.colors.mapBlue
import app.brisaria.android.common.design.theme.colors.mapGreen
import app.brisaria.android.common.design.theme.colors.mapRed
import app.brisaria.android.common.design.theme.colors.mapYellow
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.data.BrisariaServerFacade
import app.brisaria.android.domain.model.capture.EditableCapture
import app.brisaria.android.domain.model.map.MapStyle
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.CompassEngine
import com.mapbox.mapboxsdk.location.LocationComponent
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.location.engine.LocationEngine
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.expressions.Expression.color
import com.mapbox.mapboxsdk.style.expressions.Expression.division
import com.mapbox.mapboxsdk.style.expressions.Expression.floor
import com.mapbox.mapboxsdk.style.expressions.Expression.get
import com.mapbox.mapboxsdk.style.expressions.Expression.literal
import com.mapbox.mapboxsdk.style.expressions.Expression.match
import com.mapbox.mapboxsdk.style.expressions.Expression.step
import com.mapbox.mapboxsdk.style.expressions.Expression.stop
import com.mapbox.mapboxsdk.style.layers.CircleLayer
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleColor
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleOpacity
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.circleRadius
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillColor
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillOpacity
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineOpacity
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.mapboxsdk.style.sources.Source
import com.mapbox.mapboxsdk.style.sources.TileSet
import com.mapbox.mapboxsdk.style.sources.VectorSource
import com.mapbox.turf.TurfMeta
import com.mapbox.turf.TurfTransformation

@SuppressWarnings("TooManyFunctions", "LargeClass")
object MapBoxUtils {
    /**
     * The callback runs only after the style at mapStyle.styleUrl has finished loading; the Style
     * it receives is the one every other function here expects.
     */
    fun setMapStyle(
        mapboxMap: MapboxMap,
        mapStyle: MapStyle,
        callback: (Style) -> Unit,
    ) {
        mapboxMap.setStyle(
            Style.Builder().fromUrl(mapStyle.styleUrl),
            Style.OnStyleLoaded { style -> callback(style) },
        )
    }

    private const val TAG = "MapBoxUtils"
    /**
     * The *_LAYER_ID values name layers in the style, while the matching *_SOURCE_LAYER_ID values
     * name the layers inside the vector tiles that those style layers read from.
     */
    private const val IMAGE_LAYER_ID = "brisaria-image"
    private const val IMAGE_SOURCE_LAYER_ID = "image"
    private const val SEQUENCE_LAYER_ID = "brisaria-sequence"
    private const val SEQUENCE_SOURCE_LAYER_ID = "sequence"
    private const val OVERVIEW_LAYER_ID = "brisaria-overview"
    private const val OVERVIEW_SOURCE_LAYER_ID = "overview"
    /**
     * The user id is appended to these prefixes, so highlights for several users can coexist and
     * removal has to match them with contains.
     */
    private const val BRISARIA_USER_HIGHLIGHTED_SEQUENCES_IMAGE_LAYER =
        "brisaria-user-highlighted-sequences-image"
    private const val BRISARIA_USER_HIGHLIGHTED_SEQUENCES_LINE_LAYER =
        "brisaria-user-highlighted-sequences-line"
    private const val SELECTED_IMAGE_LAYER_ID = "brisaria-image-selected"
    private const val SELECTED_SEQUENCE_LAYER_ID = "brisaria-sequence-selected"
    /**
     * One 365-day year in milliseconds, 31,536,000,000. The product up to 24 is 86,400,000 and
     * still fits an Int; the L on 365 makes the last multiplication Long, since 86,400,000 × 365
     * would exceed the Int range.
     */
    private const val YEAR: Long = 1000 * 60 * 60 * 24 * 365L
    /**
     * Property that holds a sequence id on image features; it is read by the selection and local
     * filters and written by convertToFeatureCollection.
     */
    private const val SEQUNECE_ID = "sequence_id"
    private const val ID = "id"
    /**
     * On-device sources and layers also get an id suffix per drawing call, as in
     * TURF_ON_DEVICE_IMAGES_LAYER_ID + id, so several local sequences can be drawn at once.
     */
    private const val TURF_ON_DEVICE_IMAGES_GEOJSON_SOURCE_ID =
        "TURF_ON_DEVICE_IMAGES_GEOJSON_SOURCE_ID"
    private const val TURF_ON_DEVICE_IMAGES_LAYER_ID = "TURF_ON_DEVICE_IMAGES_LAYER_ID"
    private const val TURF_ON_DEVICE_SEQUENCES_AS_LINES_GEOJSON_SOURCE_ID =
        "TURF_ON_DEVICE_SEQUENCES_AS_LINES_GEOJSON_SOURCE_ID"
    private const val TURF_ON_DEVICE_LINE_LAYER_ID = "TURF_ON_DEVICE_LINE_LAYER_ID"
    private const val TURF_RESTRICTED_AREA_FILL_LAYER_GEOJSON_SOURCE_ID =
        "TURF_RESTRICTED_AREA_FILL_LAYER_GEOJSON_SOURCE_ID"
    private const val TURF_RESTRICTED_AREA_FILL_LAYER_ID = "TURF_RESTRICTED_AREA_FILL_LAYER_ID"

    private const val TURF_RESTRICTED_AREA_DOT_LAYER_GEOJSON_SOURCE_ID =
        "TURF_RESTRICTED_AREA_DOT_LAYER_GEOJSON_SOURCE_ID"
    private const val TURF_RESTRICTED_AREA_DOT_LAYER_ID = "TURF_RESTRICTED_AREA_DOT_LAYER_ID"
    /**
     * Radius of each restricted-area circle, measured in the unit named by BLOCKED_CIRCLE_UNIT and
     * handed to the Turf circle function.
     */
    private const val BLOCKED_CIRCLE_RADIUS: Int = 100
    private const val BLOCKED_CIRCLE_UNIT: String = "meters"
    /**
     * Single vector source id shared by every tile-backed layer, including the highlight and
     * selection layers.
     */
    private const val brisariaSourceId = "brisaria"
    /**
     * Appended to the image, sequence and overview layer ids to form three parallel color-by-age
     * layer sets, one per age band.
     */
    private const val COLOR_BY_AGE_4_YEAR_LAYER_ID_PREFIX = "color_by_age_4_year_layer_id"
    private const val COLOR_BY_AGE_2_YEAR_LAYER_ID_PREFIX = "color_by_age_2_year_layer_id"
    private const val COLOR_BY_AGE_0_YEAR_LAYER_ID_PREFIX = "color_by_age_0_year_layer_id"

    /**
     * Circle radii and line widths passed to Mapbox paint properties, which measure them in screen
     * pixels; the bold radius is used for overview dots.
     */
    const val BOLD_CIRCLE_RADIUS: Float = 4f
    const val CIRCLE_RADIUS: Float = 2f
    const val LINE_THICKNESS: Float = 1f
    const val BOLD_LINE_THICKNESS: Float = 3f

    /**
     * Gesture flags read by updateDefaultMapSettings; the private constructor means instances come
     * only from Builder, with rotation off and zoom and scroll on unless changed.
     */
    class MapUiSettings private constructor() {
        var rotateGesturesEnabled: Boolean = false
        var zoomGesturesEnabled: Boolean = true
        var scrollGesturesEnabled: Boolean = true

        class Builder {
            /**
             * The builder mutates this single instance and build returns it without copying, so
             * setters called after build also change the object already built.
             */
            private val mapUiSettings = MapUiSettings()

            fun setRotateGesturesEnabled(rotateGesturesEnabled: Boolean): Builder {
                mapUiSettings.rotateGesturesEnabled = rotateGesturesEnabled
                return this
            }

            fun setZoomGesturesEnabled(zoomGesturesEnabled: Boolean): Builder {
                mapUiSettings.zoomGesturesEnabled = zoomGesturesEnabled
                return this
            }

            fun setScrollGesturesEnabled(scrollGesturesEnabled: Boolean): Builder {
                mapUiSettings.scrollGesturesEnabled = scrollGesturesEnabled
                return this
            }

            fun build(): MapUiSettings = mapUiSettings
        }
    }

    /**
     * The source is added at most once; when a source with this id already exists the call logs
     * and returns, so a later call with a different detailedSource keeps the source chosen first.
     */
    private fun addBrisariaSource(
        style: Style,
        detailedSource: Boolean,
    ) {
        if (style.getSource(brisariaSourceId) != null
        ) {
            BrisariaLogger.d(TAG, "Brisaria layers are already on the map")
            return
        }
        // In detailed mode the zoom in each tile request follows the map and tiles stop at 14;
        // otherwise every request fetches zoom 13 tiles, capped at 13, and the map overzooms them
        // at higher levels.
        val brisariaVectorSource =
            if (detailedSource) {
                VectorSource(
                    brisariaSourceId,
                    TileSet(
                        brisariaSourceId,
                        "https://tiles.brisaria.com/maps/vtp/mly1/2/" +
                            "{z}/{x}/{y}?access_token=${BrisariaServerFacade.CLIENT_TOKEN}",
                    ).also {
                        it.maxZoom = 14f
                    },
                )
            } else {
                VectorSource(
                    brisariaSourceId,
                    TileSet(
                        brisariaSourceId,
                        "https://tiles.brisaria.com/maps/vtp/mly1/2/13/" +
                            "{x}/{y}?access_token=${BrisariaServerFacade.CLIENT_TOKEN}",
                    ).also {
                        it.maxZoom = 13f
                    },
                )
            }

        // Must exist before any layer that names brisariaSourceId is added, which is why every add
        // function calls this first.
        style.addSource(brisariaVectorSource)
    }

    /**
     * Removes only the three plain base layers; the suffixed color-by-age layers are removed by
     * removeBrisariaColorByAgeLayers. Layers that are missing are skipped.
     */
    fun removeBrisariaLayers(style: Style) {
        val imageLayer = style.getLayer(IMAGE_LAYER_ID)
        if (imageLayer != null) {
            style.removeLayer(imageLayer)
        }

        val sequenceLayer = style.getLayer(SEQUENCE_LAYER_ID)
        if (sequenceLayer != null) {
            style.removeLayer(sequenceLayer)
        }

        val overviewLayer = style.getLayer(OVERVIEW_LAYER_ID)
        if (overviewLayer != null) {
            style.removeLayer(overviewLayer)
        }
    }

    /**
     * style.layers lists layers in drawing order from bottom to top, so the first match is the
     * lowest highlight layer present; base layers are inserted below it so every highlight stays
     * visible above them. Null means no highlight layer exists yet and base layers go on top.
     */
    @SuppressWarnings("ReturnCount")
    private fun findLowestHighlightLayer(style: Style): String? {
        val highLightLayers =
            listOf(
                TURF_RESTRICTED_AREA_FILL_LAYER_ID,
                TURF_RESTRICTED_AREA_DOT_LAYER_ID,
                TURF_ON_DEVICE_IMAGES_LAYER_ID,
                TURF_ON_DEVICE_LINE_LAYER_ID,
                BRISARIA_USER_HIGHLIGHTED_SEQUENCES_IMAGE_LAYER,
                BRISARIA_USER_HIGHLIGHTED_SEQUENCES_LINE_LAYER,
                SELECTED_IMAGE_LAYER_ID,
                SELECTED_SEQUENCE_LAYER_ID,
            )
        style.layers.forEach {
            if (it != null) {
                if (highLightLayers.contains(it.id)) {
                    // This labelled return leaves the whole function with the first matching id,
                    // not just the lambda.
                    return@findLowestHighlightLayer it.id
                }
            } else {
                BrisariaLogger.i(TAG, "Style layer is null")
            }
        }
        return null
    }

    /**
     * Adds three stacked layer sets over the same features, each colored in one age band and
     * transparent elsewhere, so together they color any feature with captured_at of zero or more
     * in exactly one band: red, yellow or green.
     */
    @Suppress("LongMethod")
    private fun addBrisariaColorByAgeLayers(
        style: Style,
        layers: Set<BrisariaLayer> = BrisariaLayer.values().toSet(),
        detailedSource: Boolean,
    ) {
        addBrisariaColorByAgeLayer(
            style,
            layers,
            COLOR_BY_AGE_4_YEAR_LAYER_ID_PREFIX,
            getMapColoringFor4YearLayer(),
            detailedSource,
        )
        addBrisariaColorByAgeLayer(
            style,
            layers,
            COLOR_BY_AGE_2_YEAR_LAYER_ID_PREFIX,
            getMapColoringFor2YearLayer(),
            detailedSource,
        )
        addBrisariaColorByAgeLayer(
            style,
            layers,
            COLOR_BY_AGE_0_YEAR_LAYER_ID_PREFIX,
            getMapColoringFor0YearLayer(),
            detailedSource,
        )
    }

    fun removeBrisariaColorByAgeLayers(style: Style) {
        removeBrisariaColorByAgeLayer(style, COLOR_BY_AGE_0_YEAR_LAYER_ID_PREFIX)
        removeBrisariaColorByAgeLayer(style, COLOR_BY_AGE_2_YEAR_LAYER_ID_PREFIX)
        removeBrisariaColorByAgeLayer(style, COLOR_BY_AGE_4_YEAR_LAYER_ID_PREFIX)
    }

    /**
     * Rebuilds the suffixed ids with the same helpers that created them, so add and remove stay in
     * step.
     */
    private fun removeBrisariaColorByAgeLayer(
        style: Style,
        layerIdPrefix: String,
    ) {
        val imageLayerId = generateLayerIdForImage(layerIdPrefix)
        val sequenceLayerId = generateLayerIdForSequence(layerIdPrefix)
        val overviewLayerId = generateLayerIdForOverview(layerIdPrefix)

        val imageLayer = style.getLayer(imageLayerId)
        if (imageLayer != null) {
            style.removeLayer(imageLayer)
        }
        val sequenceLayer = style.getLayer(sequenceLayerId)
        if (sequenceLayer != null) {
            style.removeLayer(sequenceLayer)
        }

        val overviewLayer = style.getLayer(overviewLayerId)
        if (overviewLayer != null) {
            style.removeLayer(overviewLayer)
        }
    }

    /**
     * Each layer kind is created only when absent and listed in layers; the property block after
     * it then runs for any existing layer with that id, even one whose kind was not requested this
     * time.
     */
    @Suppress("LongMethod")
    private fun addBrisariaColorByAgeLayer(
        style: Style,
        layers: Set<BrisariaLayer> = BrisariaLayer.values().toSet(),
        layerIdPrefix: String,
        mapColoring: Expression,
        detailedSource: Boolean,
    ) {
        // Looked up before anything is added, so all three layers of a set land below the same
        // highlight layer.
        val layerAboveId: String? = findLowestHighlightLayer(style)
        val imageLayerId = generateLayerIdForImage(layerIdPrefix)
        val sequenceLayerId = generateLayerIdForSequence(layerIdPrefix)
        val overviewLayerId = generateLayerIdForOverview(layerIdPrefix)
        addBrisariaSource(style, detailedSource)
        if (style.getLayer(imageLayerId) == null
        ) {
            if (layers.contains(BrisariaLayer.SINGLE_IMAGE)) {
                if (layerAboveId != null) {
                    style.addLayerBelow(CircleLayer(imageLayerId, brisariaSourceId), layerAboveId)
                } else {
                    style.addLayer(CircleLayer(imageLayerId, brisariaSourceId))
                }
            }
        }
        (style.getLayer(imageLayerId) as? CircleLayer)?.apply {
            // Image dots appear from zoom 14, sequence lines from zoom 6, and overview dots only
            // below zoom 6, so the map swaps overview dots for lines at zoom 6.
            minZoom = 14f
            withProperties(
                circleColor(mapColoring),
                circleRadius(CIRCLE_RADIUS),
            )
            sourceLayer = IMAGE_SOURCE_LAYER_ID
            // literal(true) lets every feature through and replaces any filter the layer already
            // had.
            setFilter(Expression.literal(true))
        }

        if (style.getLayer(sequenceLayerId) == null
        ) {
            if (layers.contains(BrisariaLayer.CONNECTION)) {
                if (layerAboveId != null) {
                    style.addLayerBelow(
                        LineLayer(sequenceLayerId, brisariaSourceId),
                        layerAboveId,
                    )
                } else {
                    style.addLayer(LineLayer(sequenceLayerId, brisariaSourceId))
                }
            }
        }
        (style.getLayer(sequenceLayerId) as? LineLayer)?.apply {
            withProperties(
                lineColor(mapColoring),
                lineOpacity(0.8f),
                lineWidth(LINE_THICKNESS),
            )
            sourceLayer = SEQUENCE_SOURCE_LAYER_ID
            minZoom = 6f
        }

        if (style.getLayer(overviewLayerId) == null
        ) {
            if (layers.contains(BrisariaLayer.AREA_OVERVIEW)) {
                if (layerAboveId != null) {
                    style.addLayerBelow(
                        CircleLayer(overviewLayerId, brisariaSourceId),
                        layerAboveId,
                    )
                } else {
                    style.addLayer(CircleLayer(overviewLayerId, brisariaSourceId))
                }
            }
        }
        (style.getLayer(overviewLayerId) as? CircleLayer)?.apply {
            maxZoom = 6f
            withProperties(
                circleOpacity(0.6f),
                circleColor(mapColoring),
                circleRadius(BOLD_CIRCLE_RADIUS),
            )
            sourceLayer = OVERVIEW_SOURCE_LAYER_ID
            setFilter(Expression.literal(true))
        }
        // Inserting layers can place them above labels, so labels and the location indicator are
        // lifted again.
        moveLabelLayers(style)
    }

    /**
     * For example IMAGE_LAYER_ID + COLOR_BY_AGE_4_YEAR_LAYER_ID_PREFIX gives
     * "brisaria-imagecolor_by_age_4_year_layer_id"; since these ids start with the base id, the
     * startsWith checks in the hit-test functions also match them.
     */
    private fun generateLayerIdForImage(layerIdPrefix: String) = IMAGE_LAYER_ID + layerIdPrefix

    private fun generateLayerIdForSequence(layerIdPrefix: String) = SEQUENCE_LAYER_ID + layerIdPrefix

    private fun generateLayerIdForOverview(layerIdPrefix: String) = OVERVIEW_LAYER_ID + layerIdPrefix

    /**
     * With colorByAge, a step expression on captured_at picks the color: below 0 the green
     * default, from 0 up to four years ago red, from four to two years ago yellow, and from two
     * years ago on green. Step stops must ascend, which is why 0 comes first. The thresholds are
     * fixed when this runs; e.g. with now at 10 years, red covers below 6, yellow 6 to 8, green
     * from 8. Without colorByAge it is the flat defaultColor.
     */
    private fun getMapColoring(
        colorByAge: Boolean,
        defaultColor: Int = lightColors.mapGreen.toArgb(),
    ): Expression {
        val green = lightColors.mapGreen.toArgb()
        val red = lightColors.mapRed.toArgb()
        val yellow = lightColors.mapYellow.toArgb()

        return if (colorByAge) {
            val currentTime = System.currentTimeMillis()
            val twoYearsAgoMillis = currentTime - (2 * YEAR)
            val fourYearsAgoMillis = currentTime - (4 * YEAR)
            step(
                get("captured_at"),
                color(green),
                stop(literal(0), color(red)),
                stop(literal(fourYearsAgoMillis), color(yellow)),
                stop(literal(twoYearsAgoMillis), color(green)),
            )
        } else {
            color(defaultColor)
        }
    }

    /**
     * Switching mode first removes the other mode's layers so both sets never draw at once;
     * calling it again in the same mode only updates the existing layers.
     */
    fun addBrisariaLayers(
        style: Style,
        layers: Set<BrisariaLayer> = BrisariaLayer.values().toSet(),
        colorByAge: Boolean = false,
        detailed: Boolean = true,
    ) {
        if (colorByAge) {
            // Only the plain layers are removed here; the shared source stays and is reused by the
            // color-by-age layers.
            removeBrisariaLayers(style)
            addBrisariaColorByAgeLayers(style, layers, detailed)
        } else {
            removeBrisariaColorByAgeLayers(style)
            addBrisariaLayers(style, layers, detailed)
        }
    }

    /**
     * Uses one fixed green for all three kinds; placement, zoom limits and filters match
     * addBrisariaColorByAgeLayer.
     */
    @Suppress("LongMethod")
    private fun addBrisariaLayers(
        style: Style,
        layers: Set<BrisariaLayer> = BrisariaLayer.values().toSet(),
        detailedSource: Boolean,
    ) {
        val color = lightColors.mapGreen.toArgb()
        val layerAboveId: String? = findLowestHighlightLayer(style)
        addBrisariaSource(style, detailedSource)
        if (style.getLayer(IMAGE_LAYER_ID) == null
        ) {
            if (layers.contains(BrisariaLayer.SINGLE_IMAGE)) {
                if (layerAboveId != null) {
                    style.addLayerBelow(CircleLayer(IMAGE_LAYER_ID, brisariaSourceId), layerAboveId)
                } else {
                    style.addLayer(CircleLayer(IMAGE_LAYER_ID, brisariaSourceId))
                }
            }
        }
        (style.getLayer(IMAGE_LAYER_ID) as? CircleLayer)?.apply {
            minZoom = 14f
            withProperties(
                circleColor(color),
                circleRadius(CIRCLE_RADIUS),
            )
            sourceLayer = IMAGE_SOURCE_LAYER_ID
            setFilter(Expression.literal(true))
        }

        if (style.getLayer(SEQUENCE_LAYER_ID) == null
        ) {
            if (layers.contains(BrisariaLayer.CONNECTION)) {
                if (layerAboveId != null) {
                    style.addLayerBelow(
                        LineLayer(SEQUENCE_LAYER_ID, brisariaSourceId),
                        layerAboveId,
                    )
                } else {
                    style.addLayer(LineLayer(SEQUENCE_LAYER_ID, brisariaSourceId))
                }
            }
        }
        (style.getLayer(SEQUENCE_LAYER_ID) as? LineLayer)?.apply {
            withProperties(
                lineColor(color),
                lineWidth(LINE_THICKNESS),
                lineOpacity(0.8f),
            )
            sourceLayer = SEQUENCE_SOURCE_LAYER_ID
            minZoom = 6f
        }

        if (style.getLayer(OVERVIEW_LAYER_ID) == null
        ) {
            if (layers.contains(BrisariaLayer.AREA_OVERVIEW)) {
                if (layerAboveId != null) {
                    style.addLayerBelow(
                        CircleLayer(OVERVIEW_LAYER_ID, brisariaSourceId),
                        layerAboveId,
                    )
                } else {
                    style.addLayer(CircleLayer(OVERVIEW_LAYER_ID, brisariaSourceId))
                }
            }
        }
        (style.getLayer(OVERVIEW_LAYER_ID) as? CircleLayer)?.apply {
            maxZoom = 6f
            withProperties(
                circleOpacity(0.6f),
                circleColor(color),
                circleRadius(BOLD_CIRCLE_RADIUS),
            )
            sourceLayer = OVERVIEW_SOURCE_LAYER_ID
            setFilter(Expression.literal(true))
        }
        moveLabelLayers(style)
    }

    /**
     * Transparent (the value named indigo) for captured_at below two years ago, green from there
     * on.
     */
    private fun getMapColoringFor0YearLayer(): Expression {
        val green = lightColors.mapGreen.toArgb()
        val indigo = Color.Transparent.toArgb()
        val twoYearsAgoMillis = System.currentTimeMillis() - (2 * YEAR)

        return step(
            get("captured_at"),
            color(indigo),
            stop(literal(twoYearsAgoMillis), color(green)),
        )
    }
    /**
     * Yellow only for captured_at from four years ago up to two years ago, transparent below and
     * above that band.
     */
    private fun getMapColoringFor2YearLayer(): Expression {
        val yellow = lightColors.mapYellow.toArgb()
        val indigo = Color.Transparent.toArgb()
        val currentTime = System.currentTimeMillis()
        val twoYearsAgoMillis = currentTime - (2 * YEAR)
        val fourYearsAgoMillis = currentTime - (4 * YEAR)

        return step(
            get("captured_at"),
            color(indigo),
            stop(literal(fourYearsAgoMillis), color(yellow)),
            stop(literal(twoYearsAgoMillis), color(indigo)),
        )
    }

    /**
     * Red for captured_at from 0 up to four years ago, transparent before 0 and from four years
     * ago on.
     */
    private fun getMapColoringFor4YearLayer(): Expression {
        val red = lightColors.mapRed.toArgb()
        val indigo = Color.Transparent.toArgb()
        val fourYearsAgoMillis = System.currentTimeMillis() - (4 * YEAR)

        return step(
            get("captured_at"),
            color(indigo),
            stop(literal(0), color(red)),
            stop(literal(fourYearsAgoMillis), color(indigo)),
        )
    }

    /**
     * Removes every user-highlight layer whose id contains either prefix, whatever user id was
     * appended; null entries are logged and skipped.
     */
    fun removeHighlightUserSequence(style: Style) {
        style.layers
            .filter {
                if (it == null) {
                    BrisariaLogger.i(TAG, "Style layer is null")
                    return@filter false
                } else {
                    return@filter it.id.contains(BRISARIA_USER_HIGHLIGHTED_SEQUENCES_IMAGE_LAYER) ||
                        it.id.contains(
                            BRISARIA_USER_HIGHLIGHTED_SEQUENCES_LINE_LAYER,
                        )
                }
            }
            .forEach {
                style.removeLayer(it)
            }
    }

    /**
     * Adds or updates an image and a line layer for one user, named prefix + id (a null id becomes
     * the text "null"), both filtered on creator_id. They go through addLayer, so they land on
     * top, and findLowestHighlightLayer then keeps later base layers below them.
     */
    @Suppress("LongMethod")
    fun highlightUserSequence(
        style: Style,
        id: String?,
        colorByAge: Boolean = false,
        color: Int,
        detailed: Boolean = true,
    ) {
        val brisariaUserHighlightedSequencesImageSourceLayer =
            BRISARIA_USER_HIGHLIGHTED_SEQUENCES_IMAGE_LAYER + id
        val brisariaUserHighlightedSequencesLineSourceLayer =
            BRISARIA_USER_HIGHLIGHTED_SEQUENCES_LINE_LAYER + id
        // mapColoring follows colorByAge; without it the caller's color is used for both layers.
        val mapColoring = getMapColoring(colorByAge, defaultColor = color)
        val blueColor = color(lightColors.mapBlue.toArgb())
        addBrisariaSource(style, detailed)
        // Compare only the leading digits of creator_id and id by dividing both by a power of ten
        val nForIdMatch = (id?.length ?: 1) - 7
        val divisor: Double = Math.pow(10.toDouble(), maxOf(nForIdMatch, 1).toDouble())
        // An id that is null or not numeric becomes 0f, so the filter then matches creator_id
        // values whose quotient floors to 0.
        val filter: Expression =
            Expression(
                "==",
                floor(division(get("creator_id"), literal(divisor))),
                floor(
                    division(
                        literal(id?.toLongOrNull() ?: 0f),
                        literal(divisor),
                    ),
                ),
            )

        // Created once per id; the block after it reapplies color, radius, source layer and filter
        // on every call.
        if (style.getLayer(brisariaUserHighlightedSequencesImageSourceLayer) == null
        ) {
            style.addLayer(CircleLayer(brisariaUserHighlightedSequencesImageSourceLayer, brisariaSourceId))
        }
        (style.getLayer(brisariaUserHighlightedSequencesImageSourceLayer) as? CircleLayer)?.apply {
            minZoom = 14f
            withProperties(
                circleColor(mapColoring),
                circleRadius(CIRCLE_RADIUS),
            )
            sourceLayer = IMAGE_SOURCE_LAYER_ID
            // Image and line layers share the same creator filter, so both show the same user's
            // data.
            setFilter(filter)
        }

        if (style.getLayer(brisariaUserHighlightedSequencesLineSourceLayer) == null
        ) {
            style.addLayer(LineLayer(brisariaUserHighlightedSequencesLineSourceLayer, brisariaSourceId))
        }
        (style.getLayer(brisariaUserHighlightedSequencesLineSourceLayer) as? LineLayer)?.apply {
            withProperties(
                lineColor(mapColoring),
                lineWidth(LINE_THICKNESS),
                lineOpacity(0.8f),
            )
            sourceLayer = SEQUENCE_SOURCE_LAYER_ID
            minZoom = 6f
            setFilter(filter)
        }
        moveLabelLayers(style)
    }

    /**
     * Move labels to top to ensure they don't get overlapped
     */
    private fun moveLabelLayers(style: Style) {
        // Removing and re-adding puts each layer at the top of the stack. Symbol layers go first
        // and layers whose ids start with "mapbox-location" second, so the location indicator ends
        // above the labels. filter builds a new list before the loop, so removing layers does not
        // disturb the iteration.
        BrisariaLogger.d(TAG, "Label layers to top")
        style.layers.filter {
            if (it == null) {
                BrisariaLogger.i(TAG, "Style layer is null")
                return@filter false
            } else {
                return@filter it is SymbolLayer
            }
        }.forEach {
            style.removeLayer(it)
            style.addLayer(it)
        }

        style.layers.filter {
            if (it == null) {
                BrisariaLogger.i(TAG, "Style layer is null")
                return@filter false
            } else {
                return@filter it.id.startsWith("mapbox-location")
            }
        }.forEach {
            style.removeLayer(it)
            style.addLayer(it)
        }
    }

    /**
     * Recreates both selection layers on every call: each is removed and, when its kind is listed
     * in layers, added again at the top, so the selection draws above everything. A null
     * selectedSequenceId keeps the layers but filters out every feature.
     */
    @Suppress("LongMethod")
    fun highlightSelectedSequence(
        style: Style,
        layers: Set<BrisariaLayer> = BrisariaLayer.values().toSet(),
        selectedSequenceId: String?,
        detailed: Boolean = true,
    ) {
        val blueColor: Int = lightColors.mapBlue.toArgb()
        val mapColoring = color(blueColor)

        addBrisariaSource(style, detailed)
        if (style.getLayer(SELECTED_IMAGE_LAYER_ID) != null) {
            style.removeLayer(SELECTED_IMAGE_LAYER_ID)
        }

        // When SINGLE_IMAGE is not listed the layer stays removed and the property block below
        // finds nothing to update.
        if (layers.contains(BrisariaLayer.SINGLE_IMAGE)) {
            style.addLayer(CircleLayer(SELECTED_IMAGE_LAYER_ID, brisariaSourceId))
        }

        (style.getLayer(SELECTED_IMAGE_LAYER_ID) as? CircleLayer)?.apply {
            minZoom = 14f
            withProperties(
                circleColor(mapColoring),
                circleRadius(CIRCLE_RADIUS),
            )
            sourceLayer = IMAGE_SOURCE_LAYER_ID
            setFilter(
                if (selectedSequenceId != null
                ) {
                    // Image features carry their sequence in sequence_id; match yields true only
                    // for the selected value and false for all others.
                    match(
                        get(SEQUNECE_ID),
                        literal(false),
                        stop(literal(selectedSequenceId), literal(true)),
                    )
                } else {
                    literal(false)
                },
            )
        }
        if (style.getLayer(SELECTED_SEQUENCE_LAYER_ID) != null) {
            style.removeLayer(SELECTED_SEQUENCE_LAYER_ID)
        }

        if (layers.contains(BrisariaLayer.CONNECTION)) {
            style.addLayer(LineLayer(SELECTED_SEQUENCE_LAYER_ID, brisariaSourceId))
        }

        (style.getLayer(SELECTED_SEQUENCE_LAYER_ID) as? LineLayer)?.apply {
            withProperties(
                lineColor(mapColoring),
                lineWidth(LINE_THICKNESS),
                lineOpacity(0.8f),
            )
            sourceLayer = SEQUENCE_SOURCE_LAYER_ID
            minZoom = 6f
            setFilter(
                if (selectedSequenceId != null) {
                    // Sequence line features are matched on their own id property instead of
                    // sequence_id.
                    match(
                        get(ID),
                        literal(false),
                        stop(literal(selectedSequenceId), literal(true)),
                    )
                } else {
                    literal(false)
                },
            )
        }
        moveLabelLayers(style)
    }

    /**
     * Must run on the UI thread. Makes sure the per-id sources and layers exist, then writes one
     * point per coordinate and one line per coordinate list into them. An IllegalStateException
     * from the style is logged and swallowed. If the image source is missing or not GeoJSON, the
     * method returns before touching the line source.
     */
    @UiThread
    fun drawOnDeviceSequences(
        id: String,
        sequenceCoordinates: List<List<LatLng>>,
        style: Style,
        color: Int,
        lineThickness: Float,
        circleRadius: Float,
    ) {
        addOnDeviceSequencesLayers(id, style, color, lineThickness, circleRadius)
        try {
            val geoJsonSource =
                style.getSourceAs<Source>(TURF_ON_DEVICE_IMAGES_GEOJSON_SOURCE_ID + id) as? GeoJsonSource
                    ?: return
            geoJsonSource.setGeoJson(toFeatureCollectionCircles(sequenceCoordinates))
            (style.getSourceAs<Source>(TURF_ON_DEVICE_SEQUENCES_AS_LINES_GEOJSON_SOURCE_ID + id) as? GeoJsonSource)
                ?.setGeoJson(toFeatureCollectionLines(sequenceCoordinates))
        } catch (illegalState: IllegalStateException) {
            BrisariaLogger.i(TAG, "Illegal state on local sequence", illegalState)
        }
    }

    /**
     * All lists are flattened into points, built longitude first as GeoJSON orders coordinates;
     * empty input gives an empty collection.
     */
    private fun toFeatureCollectionCircles(sequenceCoordinates: List<List<LatLng>>): FeatureCollection =
        FeatureCollection.fromFeatures(sequenceCoordinates.flatten().map { latLng -> Feature.fromGeometry(Point.fromLngLat(latLng.longitude, latLng.latitude)) })

    /**
     * Lists with fewer than two points are dropped because a GeoJSON LineString needs at least two
     * positions; e.g. [[a], [b, c]] yields a single line from b to c.
     */
    private fun toFeatureCollectionLines(sequenceCoordinates: List<List<LatLng>>): FeatureCollection =
        FeatureCollection.fromFeatures(sequenceCoordinates.map { line ->
            if (line.size < 2) {
                return@map null
            }
            return@map Feature.fromGeometry(LineString.fromLngLats(line.map { latLng -> Point.fromLngLat(latLng.longitude, latLng.latitude) }))
        }.filterNotNull())

    /**
     * Sources and layers are created only when absent, so color, thickness and radius take effect
     * only on the first call for an id. The line layer is added before the circle layer so dots
     * draw over the lines.
     */
    private fun addOnDeviceSequencesLayers(
        id: String,
        style: Style,
        color: Int,
        lineThickness: Float,
        circleRadius: Float,
    ) {
        if (style.getSource(TURF_ON_DEVICE_IMAGES_GEOJSON_SOURCE_ID + id) == null) {
            style.addSource(GeoJsonSource(TURF_ON_DEVICE_IMAGES_GEOJSON_SOURCE_ID + id))
        }
        if (style.getSource(TURF_ON_DEVICE_SEQUENCES_AS_LINES_GEOJSON_SOURCE_ID + id) == null) {
            style.addSource(GeoJsonSource(TURF_ON_DEVICE_SEQUENCES_AS_LINES_GEOJSON_SOURCE_ID + id))
        }
        if (style.getLayer(TURF_ON_DEVICE_LINE_LAYER_ID + id) == null) {
            style.addLayer(
                LineLayer(
                    TURF_ON_DEVICE_LINE_LAYER_ID + id,
                    TURF_ON_DEVICE_SEQUENCES_AS_LINES_GEOJSON_SOURCE_ID + id,
                ).apply {
                    minZoom = 6f
                    setProperties(
                        lineColor(color),
                        lineWidth(lineThickness),
                    )
                },
            )
        }
        if (style.getLayer(TURF_ON_DEVICE_IMAGES_LAYER_ID + id) == null) {
            style.addLayer(
                CircleLayer(
                    TURF_ON_DEVICE_IMAGES_LAYER_ID + id,
                    TURF_ON_DEVICE_IMAGES_GEOJSON_SOURCE_ID + id,
                ).apply {
                    setProperties(
                        circleColor(color),
                        circleRadius(circleRadius),
                    )
                    minZoom = 14f
                },
            )
        }
    }

    /**
     * Removes on-device image and line layers for every id via contains; the GeoJSON sources stay
     * in the style and are reused by later draws.
     */
    fun removeHighlightLocalSequence(style: Style) {
        style.layers
            .filter {
                if (it == null) {
                    BrisariaLogger.i(TAG, "Style layer is null")
                    return@filter false
                } else {
                    return@filter it.id.contains(
                        TURF_ON_DEVICE_IMAGES_LAYER_ID,
                    )
                }
            }.forEach {
                style.removeLayer(it)
            }

        style.layers.filter {
            if (it == null) {
                BrisariaLogger.i(TAG, "Style layer is null")
                return@filter false
            } else {
                return@filter it.id.contains(
                    TURF_ON_DEVICE_LINE_LAYER_ID,
                )
            }
        }.forEach {
            style.removeLayer(it)
        }
    }

    /**
     * Replaces the per-id source data with localData and shows only features whose sequence_id is
     * in ids, so an empty ids list hides everything. The circle and line layers both read this
     * same point source.
     */
    @Suppress("LongMethod")
    fun highlightLocalSequence(
        id: String,
        style: Style,
        ids: List<String>,
        localData: FeatureCollection,
        color: Int,
    ) {
        val mapColoring = color(color)
        val turfOnDeviceImagesGeoJsonSource = TURF_ON_DEVICE_IMAGES_GEOJSON_SOURCE_ID + id
        val turfOnDeviceImagesLayerId: String = TURF_ON_DEVICE_IMAGES_LAYER_ID + id
        if (style.getSource(turfOnDeviceImagesGeoJsonSource) == null) {
            style.addSource(GeoJsonSource(turfOnDeviceImagesGeoJsonSource))
        }
        (style.getSourceAs<Source>(turfOnDeviceImagesGeoJsonSource) as? GeoJsonSource)?.apply {
            // setGeoJson replaces the whole collection, so earlier features for this id disappear.
            setGeoJson(localData)
        }

        if (style.getLayer(turfOnDeviceImagesLayerId) == null
        ) {
            style.addLayer(CircleLayer(turfOnDeviceImagesLayerId, turfOnDeviceImagesGeoJsonSource))
        }
        (style.getLayer(turfOnDeviceImagesLayerId) as? CircleLayer)?.apply {
            minZoom = 14f
            withProperties(
                circleColor(mapColoring),
                circleRadius(CIRCLE_RADIUS),
            )
            sourceLayer = turfOnDeviceImagesGeoJsonSource
            setFilter(
                Expression("in", get(SEQUNECE_ID), literal(ids.toTypedArray())),
            )
        }

        val turfOnDeviceSequences: String = TURF_ON_DEVICE_LINE_LAYER_ID + id

        if (style.getLayer(turfOnDeviceSequences) == null
        ) {
            style.addLayer(LineLayer(turfOnDeviceSequences, turfOnDeviceImagesGeoJsonSource))
        }
        (style.getLayer(turfOnDeviceSequences) as? LineLayer)?.apply {
            withProperties(
                lineColor(mapColoring),
                lineWidth(LINE_THICKNESS),
                lineOpacity(0.8f),
            )
            sourceLayer = turfOnDeviceImagesGeoJsonSource
            minZoom = 6f
            setFilter(
                Expression("in", get(SEQUNECE_ID), literal(ids.toTypedArray())),
            )
        }
        moveLabelLayers(style)
    }

    /**
     * One point feature per image across all captures, with sequence_id set to the capture id, id
     * to the image id and the feature id to image.path; getImageIdAtLocation reads that id
     * property back on tap.
     */
    fun convertToFeatureCollection(captures: List<EditableCapture>): FeatureCollection {
        val features =
            captures
                .flatMap { capture ->
                    capture.images.map { image ->
                        val properties = JsonObject()
                        properties.addProperty(SEQUNECE_ID, capture.id)
                        properties.addProperty(ID, image.id)

                        val point = Point.fromLngLat(image.longitude, image.latitude)
                        return@map Feature.fromGeometry(
                            point,
                            properties,
                            image.path,
                        )
                    }
                }
        return FeatureCollection.fromFeatures(features)
    }

    /**
     * Each source and its layer are created together, only when the source is absent, so later
     * calls keep the first color. The fill layer is added before the dot layer, so dots draw above
     * the fill; drawRestrictedArea fills both sources afterwards.
     */
    @Suppress("LongMethod")
    fun addRestrictedAreaLayers(
        style: Style,
        color: Int,
    ) {
        if (style.getSource(TURF_RESTRICTED_AREA_FILL_LAYER_GEOJSON_SOURCE_ID) == null) {
            style.addSource(GeoJsonSource(TURF_RESTRICTED_AREA_FILL_LAYER_GEOJSON_SOURCE_ID))
            style.addLayer(
                FillLayer(
                    TURF_RESTRICTED_AREA_FILL_LAYER_ID,
                    TURF_RESTRICTED_AREA_FILL_LAYER_GEOJSON_SOURCE_ID,
                ).apply {
                    setProperties(
                        fillColor(color),
                        fillOpacity(0.6f),
                    )
                },
            )
        }

        if (style.getSource(TURF_RESTRICTED_AREA_DOT_LAYER_GEOJSON_SOURCE_ID) == null) {
            style.addSource(GeoJsonSource(TURF_RESTRICTED_AREA_DOT_LAYER_GEOJSON_SOURCE_ID))
            style.addLayer(
                CircleLayer(
                    TURF_RESTRICTED_AREA_DOT_LAYER_ID,
                    TURF_RESTRICTED_AREA_DOT_LAYER_GEOJSON_SOURCE_ID,
                ).apply {
                    setProperties(
                        circleColor(color),
                        circleRadius(CIRCLE_RADIUS),
                    )
                    minZoom = 14f
                },
            )
        }
        moveLabelLayers(style)
    }

    /**
     * Layers are removed before their sources so the sources are no longer in use when removed.
     * Missing layers or sources are skipped.
     */
    fun removeRestrictedAreaLayers(style: Style) {
        style.getLayer(TURF_RESTRICTED_AREA_FILL_LAYER_ID)?.let {
            style.removeLayer(it)
        }
        style.getLayer(TURF_RESTRICTED_AREA_DOT_LAYER_ID)?.let {
            style.removeLayer(it)
        }
        style.sources
            .filter {
                it.id == TURF_RESTRICTED_AREA_FILL_LAYER_GEOJSON_SOURCE_ID ||
                    it.id == TURF_RESTRICTED_AREA_DOT_LAYER_GEOJSON_SOURCE_ID
            }
            .forEach {
                style.removeSource(it)
            }
    }

    /**
     * Needs addRestrictedAreaLayers first: without its sources the method returns early, and if
     * only the dot source is missing the fill is updated but the dots are not. Each center becomes
     * a circle polygon of BLOCKED_CIRCLE_RADIUS meters plus a dot at the center; an empty list
     * clears both.
     */
    @UiThread
    fun drawRestrictedArea(
        style: Style,
        circleCenterList: List<Point>,
    ) {
        val blockedArea =
            circleCenterList.mapNotNull { point ->
                val turfPolygon =
                    getTurfPolygon(
                        centerPoint = point,
                        circleRadius = BLOCKED_CIRCLE_RADIUS.toDouble(),
                        circleRadiusUnit = BLOCKED_CIRCLE_UNIT,
                    )
                return@mapNotNull turfPolygon
            }

        val blockedAreaPolygon =
            style.getSourceAs<GeoJsonSource>(
                TURF_RESTRICTED_AREA_FILL_LAYER_GEOJSON_SOURCE_ID,
            )
                ?: return
        // The Turf polygon's coordinates are flattened into one ring and rebuilt as the outer
        // boundary of a new polygon.
        blockedAreaPolygon.setGeoJson(
            FeatureCollection.fromFeatures(
                blockedArea.map { polygon ->
                    Feature.fromGeometry(
                        Polygon.fromOuterInner(
                            LineString.fromLngLats(
                                TurfMeta.coordAll(polygon, false),
                            ),
                        ),
                    )
                },
            ),
        )

        val blockedSpotSource =
            style.getSourceAs<GeoJsonSource>(
                TURF_RESTRICTED_AREA_DOT_LAYER_GEOJSON_SOURCE_ID,
            )
                ?: return
        blockedSpotSource.setGeoJson(
            FeatureCollection.fromFeatures(
                circleCenterList.map { Feature.fromGeometry(it) },
            ),
        )
    }

    /**
     * Tries growing square search boxes around the tap, in screen pixels, and checks every
     * image-like layer for each size; the first feature with an id property ends the search, so
     * closer hits win over distant ones. wideSearch adds boxes of 300 and 1000 pixels. Returns
     * null when nothing matches or the map has no style.
     */
    fun getImageIdAtLocation(
        tapPoint: LatLng,
        map: MapboxMap,
        wideSearch: Boolean = false,
    ): String? {
        val searchAreaList =
            if (wideSearch) {
                listOf(
                    0f,
                    1f,
                    2f,
                    3f,
                    5f,
                    8f,
                    13f,
                    21f,
                    34f,
                    65f,
                    300f,
                    1000f,
                )
            } else {
                listOf(
                    0f,
                    1f,
                    2f,
                    3f,
                    5f,
                    8f,
                    13f,
                    21f,
                    34f,
                    65f,
                )
            }
        val mapStyle = map.style
        val imageLayers =
            mapStyle
                ?.layers
                ?.filter {
                    if (it == null) {
                        BrisariaLogger.i(TAG, "Style layer is null")
                        return@filter false
                    } else {
                        // startsWith also matches the suffixed color-by-age image and overview
                        // layers and SELECTED_IMAGE_LAYER_ID, which begins with IMAGE_LAYER_ID;
                        // user-highlight and on-device image layers are matched by their own
                        // prefixes.
                        return@filter it.id.startsWith(IMAGE_LAYER_ID) ||
                            it.id.startsWith(
                                BRISARIA_USER_HIGHLIGHTED_SEQUENCES_IMAGE_LAYER,
                            ) || it.id.startsWith(OVERVIEW_LAYER_ID) || it.id.startsWith(
                            TURF_ON_DEVICE_IMAGES_LAYER_ID,
                        )
                    }
                }
                ?: listOf()
        searchAreaList.forEach { searchArea ->
            imageLayers.forEach { styleLayer ->
                val featureCollection =
                    FeatureCollection.fromFeatures(
                        getFeaturesInViewport(
                            map = map,
                            layerName = styleLayer.id,
                            tapPoint,
                            searchArea,
                        ),
                    )
                // A feature without an id property is skipped and the search goes on.
                val imageId = featureCollection?.features()?.firstOrNull()?.properties()?.get(ID)
                if (imageId != null) {
                    // asString throws UnsupportedOperationException when the property is not a
                    // primitive; then null is returned at once and no further box is tried.
                    return try {
                        imageId.asString
                    } catch (e: UnsupportedOperationException) {
                        null
                    }
                }
            }
        }

        return null
    }

    /**
     * Uses smaller boxes than getImageIdAtLocation, up to 13 pixels, over sequence and
     * user-highlight line layers, where startsWith also covers the selected and color-by-age
     * sequence layers. Returns true as soon as the first feature in a box has an image_id
     * property.
     */
    fun hasSequenceLineNearByAtLocation(
        tapPoint: LatLng,
        map: MapboxMap,
    ): Boolean {
        val searchAreaList =
            listOf(
                0f,
                1f,
                2f,
                3f,
                5f,
                8f,
                13f,
            )
        val mapStyle = map.style
        val imageLayers =
            mapStyle
                ?.layers
                ?.filter {
                    if (it == null) {
                        BrisariaLogger.i(TAG, "Style layer is null")
                        return@filter false
                    } else {
                        return@filter it.id.startsWith(SEQUENCE_LAYER_ID) ||
                            it.id.startsWith(
                                BRISARIA_USER_HIGHLIGHTED_SEQUENCES_LINE_LAYER,
                            )
                    }
                }
                ?: listOf()
        searchAreaList.forEach { searchArea ->
            imageLayers.forEach { styleLayer ->
                val featureCollection =
                    FeatureCollection.fromFeatures(
                        getFeaturesInViewport(
                            map = map,
                            layerName = styleLayer.id,
                            tapPoint,
                            searchArea,
                        ),
                    )
                val imageId = featureCollection?.features()?.firstOrNull()?.properties()?.get("image_id")
                if (imageId != null) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Queries rendered features of one layer within a square of side searchAreaSize pixels centred
     * on the tap's screen position; e.g. a tap at (100, 200) with size 8 covers x 96 to 104 and y
     * 196 to 204, and size 0 covers only the tap point.
     */
    private fun getFeaturesInViewport(
        map: MapboxMap,
        layerName: String,
        tapPoint: LatLng,
        searchAreaSize: Float,
    ): List<Feature> {
        val pixelTapPoint = map.projection.toScreenLocation(tapPoint)
        val right = pixelTapPoint.x + (searchAreaSize / 2)
        val left = pixelTapPoint.x - (searchAreaSize / 2)
        val top = pixelTapPoint.y + (searchAreaSize / 2)
        val bottom = pixelTapPoint.y - (searchAreaSize / 2)
        val boundingBox =
            RectF(
                left,
                top,
                right,
                bottom,
            )
        return map.queryRenderedFeatures(
            boundingBox,
            layerName,
        )
    }

    /**
     * Approximates a circle around centerPoint as a polygon, with the radius read in the given
     * Turf unit.
     */
    private fun getTurfPolygon(
        centerPoint: Point,
        circleRadius: Double,
        circleRadiusUnit: String,
    ): Polygon = TurfTransformation.circle(centerPoint, circleRadius, circleRadiusUnit)

    /**
     * Called without settings it applies the builder defaults: rotation off, zoom and scroll on.
     * It also caps zoom at 20 and hides the logo and attribution.
     */
    fun updateDefaultMapSettings(
        map: MapboxMap,
        mapUiSettings: MapUiSettings =
            MapUiSettings.Builder()
                .build(),
    ) {
        map.uiSettings.isRotateGesturesEnabled = mapUiSettings.rotateGesturesEnabled
        map.uiSettings.isZoomGesturesEnabled = mapUiSettings.zoomGesturesEnabled
        map.uiSettings.isScrollGesturesEnabled = mapUiSettings.scrollGesturesEnabled
        map.setMaxZoomPreference(20.0)
        map.uiSettings.apply {
            isLogoEnabled = false
            isAttributionEnabled = false
        }
    }

    /**
     * Activation comes first; the enable flag, camera mode, compass engine and render mode are set
     * only after it. useDefaultLocationEngine(false) makes the passed engine the only source of
     * fixes. The map's own compass widget is hidden while the component shows heading from
     * compassEngine in COMPASS render mode; the returned object is the map's own component.
     */
    @RequiresPermission(anyOf = [Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION])
    fun enableLocationComponent(
        style: Style,
        mapboxMap: MapboxMap,
        context: Context,
        locationEngine: LocationEngine,
        compassEngine: CompassEngine,
        locationComponentOptions: LocationComponentOptions,
        cameraMode: Int,
    ): LocationComponent {
        val locationComponent = mapboxMap.locationComponent
        val locationComponentActivationOptions =
            LocationComponentActivationOptions.builder(context, style)
                .locationComponentOptions(locationComponentOptions)
                .locationEngine(locationEngine)
                .useDefaultLocationEngine(false)
                .build()
        locationComponent.activateLocationComponent(locationComponentActivationOptions)
        locationComponent.isLocationComponentEnabled = true
        locationComponent.cameraMode = cameraMode
        mapboxMap.uiSettings.isCompassEnabled = false
        locationComponent.compassEngine = compassEngine
        locationComponent.renderMode = RenderMode.COMPASS
        return locationComponent
    }

    /**
     * Selects which of the three tile layer kinds the add functions create: image dots, sequence
     * lines or overview dots.
     */
    enum class BrisariaLayer {
        SINGLE_IMAGE,
        CONNECTION,
        AREA_OVERVIEW,
    }

    /**
     * A link span drawn with the usual link styling except the underline, which is switched off
     * after the superclass has set it.
     */
    private class NoUnderlineUrlSpan(link: String) : URLSpan(link) {
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
        }
    }
}
