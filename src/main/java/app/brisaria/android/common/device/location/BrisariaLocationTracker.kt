/*
 * Delivers device location to registered listeners from either Google Play services' fused
 * provider or the platform GPS provider, picked when requestUpdates runs. Both provider callbacks
 * funnel into onLocationChanged, which stores the latest fix and then fans it out. For the fused
 * provider, lost availability or an empty result marks a GMS status and notifies listeners of the
 * loss instead. The gmsStatus field gates fused requests, and stopUpdates or a loss resets it to
 * null; most state changes hold the instance lock.
 */
package app.brisaria.android.common.device.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper

import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.app.ActivityCompat

import app.brisaria.android.common.logger.BrisariaLogger

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

@StabilityInferred(parameters = 0)
/** Abstracts which location update method is used */
class BrisariaLocationTracker(private val context: Context) : LocationTracker {

  private var locationManager: LocationManager? = null
  private var fusedLocationClient: FusedLocationProviderClient? = null
  /**
   * Null means the fused path is not armed, and requestGMSUpdates then only sets REQUEST_UPDATE
   * and returns without requesting.
   */
  private var gmsStatus: GMSStatus? = null

  /**
   * Records the chosen provider and creates its client once; clients survive stopUpdates and are
   * reused on the next start.
   */
  @Synchronized
  private fun createProvider(
      context: Context,
      provider: LocationTracker.Provider
  ) {
    BrisariaLogger.d(TAG, "createProvider $provider")
    this.provider = provider
    when (provider) {
      LocationTracker.Provider.GPS -> {
        if (locationManager == null) {
          locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        }
      }
      // A first GMS call builds the client via createGMS, which already issues a request; after
      // stopUpdates gmsStatus is null, so it is set to REQUEST_UPDATE to let the following
      // requestGMSUpdates proceed.
      LocationTracker.Provider.GMS -> {
        if (fusedLocationClient == null) {
          createGMS(context)
        } else if (gmsStatus == null) {
          setGmsStatus(GMSStatus.REQUEST_UPDATE)
        }
      }
    }
  }

  @get:Synchronized
  @set:Synchronized
  override var location: Location? = null
    private set

  /**
   * Set only by createProvider and not cleared by stopUpdates; locationLost throws if it is still
   * null.
   */
  override var provider: LocationTracker.Provider? = null
    private set

  private val locationListeners = ArrayList<LocationTracker.Listener>()

  private val gpsLocationListener =
      object : LocationListener {
        override fun onLocationChanged(location: Location) {
          this@BrisariaLocationTracker.onLocationChanged(location)
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
      }

  private val gmsLocationListener =
      object : LocationCallback() {
        // Regained availability re-arms and re-requests fused updates; lost availability goes
        // through gmsFailed and tells listeners the location is lost.
        override fun onLocationAvailability(locationAvailability: LocationAvailability) {
          super.onLocationAvailability(locationAvailability)
          if (locationAvailability.isLocationAvailable) {
            this@BrisariaLocationTracker.gmsConnected()
          } else {
            this@BrisariaLocationTracker.gmsFailed()
          }
        }

        override fun onLocationResult(locationResult: LocationResult) {
          super.onLocationResult(locationResult)
          // A result without a last location is handled as a suspension, which also notifies
          // listeners of a loss.
          val location = locationResult.lastLocation
          if (location == null) {
            this@BrisariaLocationTracker.gmsSuspended()
          } else {
            this@BrisariaLocationTracker.onLocationChanged(location)
          }
        }
      }

  /**
   * Stores the fix before notifying, so a listener reading location during the callback already
   * sees the new value.
   */
  fun onLocationChanged(loc: Location) {
    updateLocation(loc)
    notifyLocationChanged(loc)
  }

  @Synchronized
  private fun updateLocation(location: Location) {
    this.location = location
  }

  /**
   * Play services reporting SUCCESS wins over GPS; with neither available, only a log line is
   * written and no listener is notified.
   */
  override fun requestUpdates() {
    val locManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val googleApiAvailability = GoogleApiAvailability.getInstance()
    if (googleApiAvailability.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
      requestUpdates(LocationTracker.Provider.GMS)
    } else if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      requestUpdates(LocationTracker.Provider.GPS)
    } else {
      BrisariaLogger.d(TAG, "no GPS provider, can't start tracking")
    }
  }

  private fun requestUpdates(provider: LocationTracker.Provider) {
    BrisariaLogger.v(TAG, "requestUpdates ${provider.name}")

    // Check if we have location permission before requesting updates
    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
        PackageManager.PERMISSION_GRANTED &&
        ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
        PackageManager.PERMISSION_GRANTED) {
      BrisariaLogger.d(TAG, "Location permission not yet granted")
      // Permission not granted yet, don't request updates
      return
    }

    // Only reached with fine or coarse permission; without either, provider and clients stay
    // untouched until a later call.
    createProvider(context, provider)
    when (provider) {
      LocationTracker.Provider.GPS -> {
        // Arguments are minimum time (100 ms) and minimum distance (5 m); callbacks arrive on the
        // main looper.
        locationManager?.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            MIN_LOCATION_REQUEST_DELAY,
            DEFAULT_LOCATION_INTERVAL,
            gpsLocationListener,
            Looper.getMainLooper())
      }
      LocationTracker.Provider.GMS -> requestGMSUpdates()
    }
  }

  /**
   * Removes both callbacks whichever provider is active and clears location; listeners are not
   * notified, and the clients and provider are kept.
   */
  @Synchronized
  override fun stopUpdates() {
    BrisariaLogger.i(TAG, "stopUpdates", null)
    locationManager?.removeUpdates(gpsLocationListener)
    fusedLocationClient?.removeLocationUpdates(gmsLocationListener)
    gmsStatus = null
    location = null
  }

  @Synchronized
  private fun locationLost() {
    BrisariaLogger.d(TAG, "Location lost")
    // Listeners are told before location is cleared, so they can still read the last fix.
    val provider = this.provider ?: throw IllegalStateException("No provider selected on lost")
    notifyLocationLost(provider)
    location = null
    gmsStatus = null
  }

  // MARK - GMS-specific implementation

  @Synchronized
  private fun createGMS(context: Context) {
    // Obtaining the client is treated as connected at once: gmsConnected marks it connected and
    // issues the first fused request.
    val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
    this.fusedLocationClient = fusedLocationClient
    gmsConnected()
  }

  private enum class GMSStatus {
    GMS_CONNECTED,
    GMS_SUSPENDED,
    GMS_FAILED,
    REQUEST_UPDATE
  }

  @Synchronized
  private fun gmsConnected() {
    BrisariaLogger.d(TAG, "connected to GMS")
    setGmsStatus(GMSStatus.GMS_CONNECTED)
    requestGMSUpdates()
  }

  @Synchronized
  private fun gmsSuspended() {
    BrisariaLogger.d(TAG, "connection suspended")
    // The status set here is only logged, because locationLost resets gmsStatus to null straight
    // after.
    setGmsStatus(GMSStatus.GMS_SUSPENDED)
    locationLost()
  }

  @Synchronized
  private fun gmsFailed() {
    BrisariaLogger.w(TAG, "Failed to connect to GMS", null)
    setGmsStatus(GMSStatus.GMS_FAILED)
    locationLost()
  }

  @Synchronized
  private fun setGmsStatus(status: GMSStatus) {
    BrisariaLogger.v(TAG, "GMS status $status")
    gmsStatus = status
  }

  @SuppressLint("MissingPermission")
  @Synchronized
  private fun requestGMSUpdates() {
    // Null here means GMS was never chosen through createProvider.
    if (fusedLocationClient == null) {
      BrisariaLogger.d(TAG, "GMS api client is null, not requesting updates. Paused?")
      return
    }
    if (gmsStatus == null) {
      setGmsStatus(GMSStatus.REQUEST_UPDATE)
      return
    }
    try {
      // Check if we have location permission before requesting updates
      if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
          PackageManager.PERMISSION_GRANTED &&
          ActivityCompat.checkSelfPermission(
              context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
          PackageManager.PERMISSION_GRANTED) {
        // Permission not granted yet, don't request updates
        BrisariaLogger.d(TAG, "Location permission not yet granted")
        // Missing permission or an IllegalStateException below only sets GMS_FAILED; listeners
        // hear nothing.
        setGmsStatus(GMSStatus.GMS_FAILED)
        return
      }

      val locationRequest =
          LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, MIN_LOCATION_REQUEST_DELAY).build()
      fusedLocationClient?.requestLocationUpdates(
          locationRequest, gmsLocationListener, Looper.getMainLooper())
    } catch (e: IllegalStateException) {
      setGmsStatus(GMSStatus.GMS_FAILED)
    }
  }

  @Synchronized
  override fun addLocationListener(listener: LocationTracker.Listener) {
    locationListeners.add(listener)
  }

  @Synchronized
  override fun removeLocationListener(listener: LocationTracker.Listener) {
    locationListeners.remove(listener)
  }

  /**
   * Listeners run on the calling thread while the tracker's lock is held; provider callbacks
   * arrive on the main looper.
   */
  @Synchronized
  private fun notifyLocationChanged(location: Location) {
    locationListeners.forEach { it.onLocationChanged(location) }
  }

  @Synchronized
  private fun notifyLocationLost(provider: LocationTracker.Provider) {
    locationListeners.forEach { it.onLocationLost(provider) }
  }

  companion object {
    /**
     * Used as the GPS minimum distance; the 100 ms delay below is both the GPS minimum time and
     * the fused request interval.
     */
    private const val DEFAULT_LOCATION_INTERVAL = 5f // 5 meters
    private const val MIN_LOCATION_REQUEST_DELAY = 100L // 100ms
    private const val TAG = "BrisariaLocationTracker"
  }
}
