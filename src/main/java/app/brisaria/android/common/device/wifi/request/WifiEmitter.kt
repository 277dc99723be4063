/*
 * Holds one Wi-Fi access point sighting, built from an Android ScanResult plus a connected flag
 * supplied by the caller, and writes it out as a GraphQL input literal for a request.
 */
package app.brisaria.android.common.device.wifi.request

import android.net.wifi.ScanResult

data class WifiEmitter(
    val bssid: String,
    val rssi   : Int,
    val frequencyMhz: Int,
    val timestamp: Long,
    val isConnected: Boolean
) {
    companion object {
        /**
         * Copies BSSID, signal level in dBm, frequency and scan timestamp from the ScanResult; the
         * caller supplies the connection state, which this code does not read from the scan
         * result.
         */
        fun fromScanResult(scanResult: ScanResult, isConnected: Boolean): WifiEmitter {
            return WifiEmitter(
                bssid = scanResult.BSSID,
                rssi = scanResult.level,
                frequencyMhz = scanResult.frequency,
                timestamp = scanResult.timestamp,
                isConnected = isConnected
            )
        }
    }

    // Serializes this emitter as a GraphQL input object literal.
    fun toGraphQlString(): String {
        // Only the BSSID is quoted, while numbers and the Boolean go in bare, so rssi -60 at 2412
        // MHz gives rssi:-60,frequency_mhz:2412.
        return  "{bssid:\"${bssid}\"," +
                "rssi:${rssi}," +
                "frequency_mhz:${frequencyMhz}," +
                "timestamp:${timestamp}," +
                "is_connected:${isConnected}" +
                "}"
    }
}
