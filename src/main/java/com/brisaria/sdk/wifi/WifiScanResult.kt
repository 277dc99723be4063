/*
 * Holds one Wi-Fi access point reading together with the position where it was detected, in the
 * JSON shape that WifiCollectionUtils writes and reads. fromScanResult flattens the Android
 * ScanResult and the optional position of a PositionedScanResult into these fields.
 */
package com.brisaria.sdk.wifi

import com.google.gson.annotations.SerializedName

data class WifiScanResult(
        @SerializedName(("rssi"))
        val rssi: Int,
        @SerializedName(("bssid"))
        val bssid: String,
        @SerializedName("ssid")
        val ssid: String,
        @SerializedName(("frequency"))
        val frequency: Int,
        @SerializedName(("timestamp"))
        val timestamp: Long,
        @SerializedName(("latitude"))
        val latitude: Double,
        @SerializedName(("longitude"))
        val longitude: Double,
        @SerializedName(("accuracy"))
        val accuracy: Double,
) {

    companion object {
        @JvmStatic
        fun fromScanResult(positionedScanResult: PositionedScanResult): WifiScanResult {
            // level is the received signal strength in dBm.
            val rssi = positionedScanResult.scanResult.level
            val bssid = positionedScanResult.scanResult.BSSID
            // nonNullSsid picks the SSID source by API level.
            val ssid = WifiCollectionUtils.nonNullSsid(positionedScanResult.scanResult)
            val frequency = positionedScanResult.scanResult.frequency
            val timestamp = positionedScanResult.scanResult.timestamp
            val detectedPosition = positionedScanResult.detectedPosition
            // -1.0 marks a missing position
            val latitude = detectedPosition?.latitude ?: -1.0
            val longitude = detectedPosition?.longitude ?: -1.0
            // With no position, latitude, longitude and accuracy all become -1.0.
            val accuracy = detectedPosition?.accuracy ?: -1.0

            return WifiScanResult(rssi, bssid, ssid, frequency, timestamp, latitude, longitude, accuracy)
        }
    }
}
