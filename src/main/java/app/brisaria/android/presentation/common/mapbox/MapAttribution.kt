package app.brisaria.android.presentation.common.mapbox

import androidx.compose.ui.Alignment

/**
 * This class is used as an attribute to therefore declare if the Mapbox Attribution icon is
 * displayed, and if so where. By default [showAttribution] is true, and
 * alignment is set to [Alignment.BottomStart].
 */
class MapAttribution private constructor() {
    /**
     * If the map attribution (the little i) is shown.
     */
    var showAttribution = true

    /**
     * Alignment of the map attribution (the little i). If the attribution is set to
     * [Alignment.TopStart] or [Alignment.BottomStart], the details will be displayed on the right
     * of the icon. Otherwise, the details will be displayed on the left of the icon.
     */
    var alignment = Alignment.BottomStart

    /**
     * Only the exact TopStart and BottomStart values count as start-aligned. CenterStart or any
     * other alignment puts the Esri details on the left of the icon.
     */
    val esriLabelOnTheRight: Boolean
        get() = alignment == Alignment.BottomStart || alignment == Alignment.TopStart

    class Builder {
        /**
         * build() hands out this same instance, so setters called after build() change the
         * returned object, and repeated builds share one object.
         */
        private val mapAttribution = MapAttribution()

        /**
         * Set whether the map attribution (the little i) is shown.
         */
        fun showAttribution(showAttribution: Boolean): Builder {
            mapAttribution.showAttribution = showAttribution
            return this
        }

        /**
         * Set the Alignment of the map attribution (the little i). If the attribution is set to
         * [Alignment.TopStart] or [Alignment.BottomStart], the details will be displayed on the
         * right of the icon. Otherwise, the details will be displayed on the left of the icon.
         */
        fun alignment(alignment: Alignment): Builder {
            mapAttribution.alignment = alignment
            return this
        }

        /**
         * Create an [MapAttribution] component.
         *
         * @return a new [MapAttribution] using the provided values
         */
        fun build(): MapAttribution = mapAttribution
    }
}
