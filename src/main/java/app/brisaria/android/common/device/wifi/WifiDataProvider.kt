/*
 * Starts rate-limited Wi-Fi scans, sends each batch of scan results with the current access token
 * to the server, and buffers the results tagged with the returned position until a caller collects
 * them. Control runs from onUpdate, which asks WifiManager to scan, to the system broadcast in
 * onReceive. onReceive filters the results and hands them to setWifiScanResult, which launches an
 * IO coroutine to fetch and parse the position and append to mostRecentScan. getScans drains that
 * buffer. stop cancels active jobs and unregisters the receiver; after that, onUpdate does
 * nothing.
 */
package app.brisaria.android.common.device.wifi

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import app.brisaria.android.common.device.wifi.request.WifiEmitter
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.data.BrisariaServerFacade
import app.brisaria.android.domain.controller.authentication.AuthenticationController
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.presentation.BrisariaApplication
import com.brisaria.sdk.wifi.DetectedPosition
import com.brisaria.sdk.wifi.PositionedScanResult
import com.brisaria.sdk.wifi.WifiCollectionUtils
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class WifiDataProvider(private val context: Context) :
    BroadcastReceiver() {

    companion object {
        private val TAG = WifiDataProvider::class.java.name
        /**
         * Minimum gap between scans. Because lastScanTs starts at 0, the first onUpdate always
         * scans.
         */
        private const val MIN_SCAN_INTERVAL_MS = 10000L
    }

    private var isInitialized: Boolean = false

    private var lastScanTs: Long = 0
    /**
     * Written by coroutines on IO threads and drained by getScans, so every access locks on this
     * list itself rather than on the instance.
     */
    private val mostRecentScan: ArrayList<PositionedScanResult> = ArrayList()
    private val locationManager: LocationManager
    private val wifiManager: WifiManager
    /**
     * The receiver registers itself during construction, so each instance needs a matching stop
     * call to unregister it.
     */
    init {
        val wifiManagerLocal = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiManager = wifiManagerLocal

        val filter = IntentFilter().apply { addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) }
        context.registerReceiver(this, filter)
        isInitialized = true
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationManager = lm
    }

    /**
     * Copying and clearing under one lock returns each result once. A batch appended concurrently
     * lands either in this copy or in the next one. Returns an empty list when nothing new has
     * arrived.
     */
    fun getScans(): List<PositionedScanResult> {
        val tmp = ArrayList<PositionedScanResult>()
        synchronized(mostRecentScan) {
            tmp.addAll(mostRecentScan)
            mostRecentScan.clear()
        }

        return tmp
    }

    /**
     * Holds the coroutines launched per scan batch. Finished ones are pruned only when a new batch
     * is submitted.
     */
    private val listJobs: MutableList<Job> = ArrayList()

    @Synchronized
    fun stop(){
        // This guard makes a second stop a no-op, so unregisterReceiver is not called on a
        // receiver that is no longer registered, which Android rejects.
        if (!isInitialized) return
        listJobs
            .filter {
                it.isActive
            }
            .forEach {
                try {
                    it.cancel()
                } catch (e: CancellationException) {
                    BrisariaLogger.w(TAG, "forcing a job to stop", e)
                }
            }
        context.unregisterReceiver(this)
        isInitialized = false
    }

    @Synchronized
    fun onUpdate() {
        try {
            if (!isInitialized) return
            // Scanning proceeds only if at least one of the network or GPS location providers is
            // enabled.
            if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) &&
                !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            ) return
            val currentTs = System.currentTimeMillis()
            val diff = currentTs - lastScanTs
            // Example: with the last scan at 100000 ms, a call at 108000 gives diff 8000 and is
            // skipped, while a call at 110001 scans. lastScanTs is updated even when startScan
            // returns false, so a refused request still starts a new 10 s wait.
            if (diff > MIN_SCAN_INTERVAL_MS) {
                val success = wifiManager.startScan()
                lastScanTs = currentTs
                BrisariaLogger.d(TAG, "wifi scan started: $success")
            }

        } catch (e: Exception) {
            BrisariaLogger.e(TAG, "failed to scan wifi", e)
        }
    }

    @Synchronized
    private fun setWifiScanResult(wifiScanResult: List<ScanResult>) {

        listJobs.removeIf {
            it.isCancelled || it.isCompleted
        }

        // The token is read once, here, and captured by the coroutine. An application token with
        // an empty list skips the request, but other token kinds still send an empty list.
        val token = AuthenticationControllerImpl.currentAccessToken
        if (token is AuthenticationController.Token.ApplicationToken && wifiScanResult.isEmpty()) return


        // Each emitter is flagged when its SSID equals that of the currently connected network.
        val wifiInfo = wifiManager.connectionInfo
        val ssid = wifiInfo.ssid
        listJobs.add(BrisariaApplication.applicationScope.launch(Dispatchers.IO) {
            try {
                val positioning = parseWifiLocationResponse(
                    BrisariaServerFacade()
                        .getPositionByWifi(
                            token.value,
                            wifiScanResult.map {
                                WifiEmitter.fromScanResult(
                                    it,
                                    WifiCollectionUtils.nonNullSsid(it) == ssid
                                )
                            }.toList()))

                BrisariaLogger.v(TAG, "Positioned by wifi at $positioning")

                // The position may be null; each result is still stored with it.
                synchronized(mostRecentScan) {
                    mostRecentScan.addAll(wifiScanResult
                        .map {
                            PositionedScanResult(it, positioning)
                        })
                }

            } catch (e: IOException) {
                BrisariaLogger.w(TAG, "Wifi scan positioning IO Exception", e)
            }
        })
    }

    /**
     * A non-success response is closed and yields null. A success body yields
     * data.wireless_positioning. For example, latitude 1.0, longitude 2.0 and accuracy 30 become
     * DetectedPosition(1.0, 2.0, 30.0). A missing or null field gives null, and a missing data
     * object throws JSONException, which is logged and returns null.
     */
    private fun parseWifiLocationResponse(resp: Response): DetectedPosition? {
        BrisariaLogger.d(TAG, "wifi response is success ${resp.isSuccessful}")
        if (!resp.isSuccessful) {
            BrisariaLogger.d(TAG, "Wifi response error $resp")
            resp.close()
            return null
        }

        try {
            val body = resp.body?.run {
                JSONObject(this.string())
                    .getJSONObject("data")
                    .getJSONObject("wireless_positioning")
            } ?: return null

            return if (body.has("latitude") &&
                body.has("longitude") &&
                body.has("accuracy") &&
                !body.isNull("latitude") &&
                !body.isNull("longitude") &&
                !body.isNull("accuracy")
            ) DetectedPosition(
                body.getDouble("latitude"),
                body.getDouble("longitude"),
                body.getDouble("accuracy")
            ) else null
        } catch (e: IOException) {
            BrisariaLogger.e(
                TAG,
                "IOException from wifi API",
                e
            )
        } catch (e: JSONException) {
            BrisariaLogger.e(
                TAG,
                "JSONException from wifi API",
                e
            )
        }

        return null
    }

    @SuppressLint("MissingPermission")
    override fun onReceive(context: Context, intent: Intent) {
        try {
            // Results are read from WifiManager, not from the intent. Any exception is logged, and
            // the batch is dropped.
            val results: List<ScanResult> = wifiManager.scanResults
            // networks whose SSID ends in "_nomap" or "_optout" opted out of collection
            val wifiList = results.filter { result ->
                !WifiCollectionUtils.nonNullSsid(result).endsWith("_nomap") &&
                        !WifiCollectionUtils.nonNullSsid(result).endsWith("_optout")
            }.toList()
            BrisariaLogger.d(TAG, String.format("onScanResult: %d", wifiList.size))
            setWifiScanResult(wifiList)
        } catch (e: Exception) {
            BrisariaLogger.e(TAG, "failed to parse wifi", e)
        }
    }
}
