/*
 * Pairs an Android Wi-Fi scan result with an optional detected position, which may be null.
 */
package com.brisaria.sdk.wifi

import android.net.wifi.ScanResult

data class PositionedScanResult(
  val scanResult: ScanResult,
  val detectedPosition: DetectedPosition?
)
