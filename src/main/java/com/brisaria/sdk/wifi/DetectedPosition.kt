/*
 * Immutable value holding a latitude, longitude and accuracy, with equality by value.
 */
package com.brisaria.sdk.wifi

data class DetectedPosition(
  val latitude: Double,
  val longitude: Double,
  val accuracy: Double
)
