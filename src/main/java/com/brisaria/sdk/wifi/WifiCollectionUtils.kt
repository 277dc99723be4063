/*
 * Converts Wi-Fi scan results to and from JSON and finds the per-image JSON files in a sequence
 * directory. Scans go from PositionedScanResult through WifiScanResult.fromScanResult into a Gson
 * array, and readScanResults parses that array back. File naming and file lookup share the
 * _wifi_data.json suffix, so a name built by wifiDataFileNameFromImageFileName matches the filter
 * used by filterWifiFiles and hasWifiFiles.
 */
package com.brisaria.sdk.wifi

import android.net.wifi.ScanResult
import android.os.Build
import com.google.gson.Gson
import java.io.File
import java.io.FilenameFilter
import java.util.Locale

object WifiCollectionUtils {

        fun wifiDataFileNameFromImageFileName(imageFileName: String): String {
                // Only a lowercase .jpg extension is stripped: "img_001.jpg" becomes
                // "img_001_wifi_data.json", while "img.JPG" becomes "img.JPG_wifi_data.json".
                val baseFileName = if (imageFileName.endsWith(".jpg"))
                        imageFileName.substring(0, imageFileName.length - ".jpg".length)
                else
                        imageFileName

                return baseFileName + fileSuffix
        }


        fun readScanResults(resultsString: String): Array<WifiScanResult> {
                return Gson().fromJson(resultsString, Array<WifiScanResult>::class.java)
        }

        /**
         * @param sequenceDir the sequence directory
         * @return the wifi scan files for the current sequence
         */
        fun filterWifiFiles(sequenceDir: File): Array<File>? {
                // listFiles returns null when the path is not a directory or cannot be read, so
                // callers must handle null.
                return sequenceDir.listFiles(wifiFileFilter)
        }

        /**
         * @param sequenceDir the sequence directory
         * @return whether the sequence directory has wifi scan files
         */
        fun hasWifiFiles(sequenceDir: File): Boolean {
                val files = filterWifiFiles(sequenceDir)

                // A null listing counts as zero files.
                return (files?.size ?: 0) > 0
        }

        fun scanResultToString(scanResult: List<PositionedScanResult>): String {
                val scanList = WifiCollectionUtils.serializeScans(scanResult)

                return scanList
        }

        private fun serializeScans(scanResults: List<PositionedScanResult>): String {
                val scanList: List<WifiScanResult> = scanResults.map { sr ->
                        WifiScanResult.fromScanResult(sr)
                }
                val json = WifiCollectionUtils.formatScanResults(scanList)

                return json
        }

        private fun formatScanResults(scanResultList: List<WifiScanResult>): String {
                val gson = Gson()

                return gson.toJson(scanResultList)
        }

        fun nonNullSsid(scanResult: ScanResult): String {
                // From API 33 the WifiSsid object is preferred, and the SSID field is used when it
                // is null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        return scanResult.wifiSsid?.toString() ?: scanResult.SSID
                } else {
                        return scanResult.SSID
                }
        }

        private val fileSuffix: String = "_wifi_data.json"

        private val wifiFileFilter: FilenameFilter = object : FilenameFilter {
                override fun accept(file: File?, s: String): Boolean {
                        // The name is lowercased first, so the suffix match ignores case.
                        return s.lowercase(Locale.US).endsWith(fileSuffix)
                }
        }

}
