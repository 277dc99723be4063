/*
 * Converts Coordinates into a Mapbox LatLng with the same latitude and longitude.
 */
@file:JvmName("CoordinatesKt")

package app.brisaria.android.domain.model.map

import com.mapbox.mapboxsdk.geometry.LatLng

fun Coordinates.asLatLng(): LatLng {
    return LatLng(latitude, longitude)
}
