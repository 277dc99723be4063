package app.brisaria.android.common.device.location

import android.location.Location

/**
 * A location source contract: listeners receive fixes and provider loss, callers start and stop
 * updates, and the last fix and provider can be read.
 */
interface LocationTracker {
  enum class Provider {
    GPS,
    GMS
  }

  interface Listener {
    fun onLocationLost(provider: Provider)

    fun onLocationChanged(location: Location)
  }

  val provider: Provider?

  val location: Location?

  fun addLocationListener(listener: Listener)

  fun removeLocationListener(listener: Listener)

  fun requestUpdates()

  fun stopUpdates()
}
