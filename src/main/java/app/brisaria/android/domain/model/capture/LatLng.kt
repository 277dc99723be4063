/*
 * Latitude and longitude as Float values, with value-based data class equality.
 */
package app.brisaria.android.domain.model.capture

data class LatLng(val latitude: Float, val longitude: Float)
