/*
 * Shows a fixed, non-interactive preview of one blocked address. It suspends until the map is
 * ready, applies the shared default settings and turns off gestures. Once the view model's map
 * style has loaded, it adds the restricted-area layers, centres the camera on the address and
 * draws the area.
 */
package app.brisaria.android.presentation.blockedaddress

import android.content.res.Resources
import android.app.Activity
import app.brisaria.android.presentation.common.mapbox.MapBoxUtils
import app.brisaria.android.presentation.common.mapbox.awaitMap
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.brisaria.app.R

internal suspend fun MapView.showBlockedAddressArea(
    viewModel: BlockedAddressesListViewModel,
    resources: Resources,
    activity: Activity,
    latLng: LatLng,
) {
    val mapboxMap = awaitMap()

    MapBoxUtils.updateDefaultMapSettings(mapboxMap)

    // The preview map is static: no scrolling or zooming
    mapboxMap.uiSettings.apply {
        setScrollGesturesEnabled(false)
        setZoomGesturesEnabled(false)
        setDoubleTapGesturesEnabled(false)
    }

    // Everything in this callback runs only after the style has loaded and works on that loaded
    // style, `it`.
    MapBoxUtils.setMapStyle(mapboxMap, viewModel.mapStyle) {
        MapBoxUtils.addRestrictedAreaLayers(
            it,
            resources.getColor(R.color.blocked_address_red_area, activity.theme)
        )

        // A fixed zoom of 13 and a tilt of 0 give a flat, top-down view centred on latLng.
        mapboxMap.moveCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder()
                    .target(latLng)
                    .zoom(13.0)
                    .tilt(0.0)
                    .build()
            )
        )

        // The area is drawn from a single point. Point.fromLngLat takes longitude first, the
        // reverse of LatLng's order.
        MapBoxUtils.drawRestrictedArea(
            it,
            listOf(
                Point.fromLngLat(
                    latLng.longitude,
                    latLng.latitude
                )
            )
        )
    }
}
