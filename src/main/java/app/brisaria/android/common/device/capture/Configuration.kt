/*
 * Holds a camera's capabilities and the chosen capture parameters, and picks output and preview
 * sizes from lists that subclasses supply. Subclasses fill the supported focus and white-balance
 * lists through the protected add methods and implement the size, zoom and orientation queries.
 * setFocusMode and setAwbMode accept only modes already added, so the lists must be filled first.
 * The chosen modes live in a ConfigPreferences object, which readFromJson replaces and
 * createCaptureSettings reads, falling back to AUTO for any unset mode.
 */
package app.brisaria.android.common.device.capture

import android.util.Range

import app.brisaria.android.common.device.capture.capture.CaptureSettings
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.playground.PlaygroundManagerImpl

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.util.Collections

abstract class Configuration {
    enum class Capabillities {
        MANUAL_SENSOR
    }

    companion object {
        private const val TAG = "Configuration"
        const val MAX_PREVIEW_WIDTH = 1920
        const val MAX_PREVIEW_HEIGHT = 1080
        const val DEFAULT_JPEG_QUALITY: Byte = 70
        const val DEFAULT_REDUCED_JPEG_QUALITY: Byte = 50

        /**
         * Tolerance passed to Dimension.isSameAspect when choosePreviewDimension matches a preview
         * size against the target aspect.
         */
        const val DEFAULT_PREVIEW_RATIO_DIFF = 0.09f
    }

    enum class FocusCalibration(val value: Int) {

        APROXIMATE(1),
        CALIBRATED(2),
        UNCALIBRATED(0);


        companion object {
            /**
             * Returns null instead of throwing for an unknown value such as 3. Declaration order
             * differs from the numeric values (APROXIMATE has ordinal 0 but value 1), so match by
             * value and never by ordinal.
             */
            fun getFocusCalibration(value: Int): FocusCalibration? {
                FocusCalibration.values().forEach {
                    if (value == it.value) return it
                }
                return null
            }
        }
    }

    /**
     * Only subclasses can assign this, and it stays null until they do.
     */
    var focusCalibration: FocusCalibration? = null
        protected set

    var isShutterSound = false
    /**
     * Either follow the compass or apply a fixed integer DirectionOffset; Compass is the default.
     */
    sealed class Offset{
        object Compass: Offset()
        class DirectionOffset(val offset: Int): Offset()
    }
    /**
     * Written by chooseOutputDimension and null until that runs.
     */
    var outputDimension: Dimension? = null
    /**
     * Holds the last result of choosePreviewDimension. It is separate from previewSize, which only
     * setPreviewSize changes.
     */
    private var previewDimension: Dimension? = null
    var jpegQuality: Byte = DEFAULT_JPEG_QUALITY
        protected set
    var reducedJpegQuality: Byte = DEFAULT_REDUCED_JPEG_QUALITY
        protected set
    var offset: Offset = Offset.Compass

    var previewSize = Dimension()
        private set

    var thumbnailDimension = Dimension()
        protected set

    abstract fun getOutputSizes(outputFormat: Int): List<Dimension>?

    abstract val previewSizes: List<Dimension>

    private var focusModes: MutableList<CaptureSettings.AFMode> = ArrayList()

    /**
     * Returns the live backing list, so modes that a subclass adds later still show up through
     * this view.
     */
    val supportedFocusModes: List<CaptureSettings.AFMode>
        get() = focusModes

    private val awbModes: MutableList<CaptureSettings.AWBMode> = ArrayList()

    val supportedAWBModes: List<CaptureSettings.AWBMode>
        get() = awbModes

    private var preferences = ConfigPreferences()


    val focusMode: CaptureSettings.AFMode?
        get() = preferences.focusMode

    /**
     * Throws IllegalArgumentException for any mode the subclass has not added.
     */
    fun setFocusMode(mode: CaptureSettings.AFMode) {
        require(focusModes.contains(mode)) { "Focus mode not supported: $mode" }
        preferences.focusMode = mode
    }

    val awbMode: CaptureSettings.AWBMode?
        get() = preferences.aWBMode

    fun setAwbMode(mode: CaptureSettings.AWBMode) {
        require(awbModes.contains(mode)) { "AWB mode not supported: $mode" }
        preferences.aWBMode = mode
    }

    /**
     * FIXED is stored as FIXED_NOT_MANUAL when MANUAL_SENSOR is unsupported. A null mode hits the
     * return inside the argument expression and adds nothing. Duplicates are not filtered, and
     * isSupported is called here, so the subclass must already be able to answer it.
     */
    protected fun addSupportedFocusMode(focusMode: CaptureSettings.AFMode?) {
        focusModes.add(
            if (focusMode == CaptureSettings.AFMode.FIXED && !isSupported(Capabillities.MANUAL_SENSOR))
                CaptureSettings.AFMode.FIXED_NOT_MANUAL else focusMode ?: return
        )
    }

    /**
     * A null mode leaves through the early return inside the argument and is not added.
     */
    protected fun addSupportedAWBMode(awbMode: CaptureSettings.AWBMode?) {
        awbModes.add(awbMode ?: return)
    }

    abstract fun isSupported(capability: Capabillities): Boolean

    abstract val zoomRange: Range<Float>
    abstract val isOisSupported: Boolean

    abstract fun getPreviewRotation(displayRotation: Int): Int
    abstract val sensorOrientation: Int
    abstract val minFocusDistance: Float

    fun chooseOutputDimension(outputFormat: Int, maxMPix: Float): Dimension {
        val sizes = getOutputSizesAscending(outputFormat)

        BrisariaLogger.d(TAG, "Available outputs: ${sizes.joinToString()}")

        // Takes the last size in Dimension.sorted order whose megaPix fits the limit. For sizes of
        // 2.1, 8.3 and 12.2 MPix with a limit of 10, the result is 8.3. If the limit is 1, or is
        // zero or less, nothing matches and the first size (2.1) is returned even though it
        // exceeds the limit. An empty size list makes first() throw NoSuchElementException.
        var output =
            sizes.findLast { (maxMPix > 0) && (it.megaPix <= maxMPix) } ?: sizes.first()

        // When the playground is enabled, a non-null width and height pair from it replaces the
        // megapixel-based pick.
        if (PlaygroundManagerImpl.isEnabled()) {
            PlaygroundManagerImpl.capabilities.chooseCameraOutputSize(sizes.map { Pair(it.width, it.height) })?.let {
                    output = Dimension(it.first, it.second)
            }
        }

        // Stored so that later reads of outputDimension match the returned value.
        outputDimension = output

        return outputDimension!!
    }

    private fun getMPix(dimension: Dimension?): Float {
        return dimension!!.width.toFloat() * dimension.height / 1000000
    }

    private fun getOutputSizesAscending(outputFormat: Int): List<Dimension> =
        Dimension.sorted(getOutputSizes(outputFormat) ?: ArrayList())

    /**
     * Sorts the preview sizes into four buckets and returns the best entry of the first non-empty
     * one in priority order. The order is: matching aspect and fitting the view, then not wider
     * than the view regardless of aspect, then matching aspect but bigger, then anything wider.
     * The result is also kept in previewDimension.
     */
    fun choosePreviewDimension(viewSize: Dimension, targetAspect: Dimension): Dimension? {
        // Sort the supported preview sizes into buckets by size and aspect
        BrisariaLogger.d(TAG, "Choosing preview dimension for view size: $viewSize (with aspect ${viewSize.aspect})")
        val notBiggerThanViewSizeAndMatchingAspect = ArrayList<Dimension>()
        val notBiggerThanViewSize = ArrayList<Dimension>()
        val biggerRegardlessOfAspect = ArrayList<Dimension>()
        val bigger = ArrayList<Dimension>()
        for (option in Dimension.sorted(previewSizes)) {
            // The caps and the aspect test sit in one condition, so a size above 1920x1080 falls
            // into the non-matching branch even when its aspect matches.
            if ((option.width <= MAX_PREVIEW_WIDTH && option.height <= MAX_PREVIEW_HEIGHT &&
                        option.isSameAspect(targetAspect, DEFAULT_PREVIEW_RATIO_DIFF))
            ) {
                if (option.width <= viewSize.width && option.height <= viewSize.height) {
                    notBiggerThanViewSizeAndMatchingAspect.add(option)
                } else {
                    bigger.add(option)
                }
            } else {
                // Only width is compared here. For example, with a 1080x1920 view, an option of
                // 1000x2000 fails the 1080 height cap and still lands in notBiggerThanViewSize.
                if (option.width > viewSize.width)
                    biggerRegardlessOfAspect.add(option)
                else
                    notBiggerThanViewSize.add(option)
            }
        }

        previewDimension = when {
            // Dimension doubles as the Comparator here, so "largest" follows Dimension's own
            // comparison.
            notBiggerThanViewSizeAndMatchingAspect.isNotEmpty() ->
                //  Pick the largest of the ones not bigger than the parent
                Collections.max(
                    notBiggerThanViewSizeAndMatchingAspect,
                    Dimension()
                )
            notBiggerThanViewSize.isNotEmpty() -> {
                BrisariaLogger.d(TAG, "No smaller or equal with matching aspect, choosing smaller or equal regardless of aspect $viewSize")
                Collections.max(notBiggerThanViewSize, Dimension())
            }
            bigger.isNotEmpty() -> {
                BrisariaLogger.d(TAG, "No smaller or equal regardless of aspect, choosing greater with matching aspect $viewSize")
                // viewSize is passed only as the Comparator instance, in the same role that
                // Dimension() plays in the branches above.
                Collections.min(bigger, viewSize)
            }
            else -> {
                BrisariaLogger.d(TAG, "Last resort - choosing greater regardless of aspect $viewSize")
                // If previewSizes is empty, every bucket is empty and Collections.min throws
                // NoSuchElementException.
                Collections.min(biggerRegardlessOfAspect, viewSize)
            }
        }
        BrisariaLogger.d(TAG, "Chosen preview size: $previewDimension")
        return previewDimension
    }

    /**
     * Builds new settings on each call from the stored preferences. An unset mode becomes AUTO,
     * and focusDistance always starts at 0.
     */
    fun createCaptureSettings(): CaptureSettings {
        val settings = CaptureSettings()
        settings.afMode = preferences.focusMode ?: CaptureSettings.AFMode.AUTO
        settings.awbMode = preferences.aWBMode ?: CaptureSettings.AWBMode.AUTO
        settings.focusDistance = 0f
        return settings
    }

    /**
     * Gson returns null for null or empty JSON, which resets the preferences to an empty
     * ConfigPreferences; malformed JSON makes Gson throw. Modes loaded here do not pass through
     * the supported-mode checks in setFocusMode and setAwbMode.
     */
    fun readFromJson(json: String?) {
        val gson: Gson = GsonBuilder().create()
        preferences = gson.fromJson(json, ConfigPreferences::class.java) ?: ConfigPreferences()
    }

    fun setPreviewSize(width: Int, height: Int) {
        previewSize = Dimension(width, height)
    }

}
