/*
 * Pairs an Android Location with mutable sensor readings and a timestamp, and defines equality by
 * coordinates alone: first the hash buckets must match, then latitude and longitude must each lie
 * within COORDINATE_EPSILON. The sensor fields never affect equals, hashCode or toString.
 */
package com.brisaria.sdk.metadata

import android.location.Location
import java.util.Arrays
import java.util.Date

class MAPLocation(val location: Location) {
  var deviceMotionX = 0.0
  var deviceMotionY = 0.0
  var deviceMotionZ = 0.0
  var magneticHeading = 0.0
  var trueHeading = 0.0
  var headingAccuracy = 0.0
  var azimuth = 0.0
  private val COORDINATE_EPSILON = 1e-11f
  var compassResolution = 0f
  var timestamp: Date = Date()
  var deviceYaw = 0.0
  var devicePitch = 0.0
  var deviceRoll = 0.0
  // Coarse bucket of the whole-degree coordinates, so nearly equal locations share a hash.
  override fun hashCode(): Int {
    // For example, latitude 37.9 and longitude -122.4 truncate to 37 and -122, and shifting right
    // by 4 gives 2 and -8, so every point in that 16-degree block hashes alike.
    return Arrays.hashCode(
        intArrayOf(
            location.longitude.toInt() shr 4, location.latitude.toInt() shr 4))
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) {
      return true
    }
    if (other !is MAPLocation) {
      return false
    }
    if (other.hashCode() != hashCode()) {
      return false
    }
    return if (Math.abs(other.location.latitude - location.latitude) <
        COORDINATE_EPSILON &&
        Math.abs(other.location.longitude - location.longitude) <
        COORDINATE_EPSILON) {
      true
    } else false
  }

  override fun toString(): String {
    return "MAPLocation{" +
        "location = (" +
        location.latitude +
        ", " +
        location.longitude +
        ")" +
        '}'
  }
}
