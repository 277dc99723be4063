/*
 * Camera capture parameters with defaults: auto focus, auto exposure on, auto white balance and a
 * 30 megapixel cap. The copy constructor duplicates all six fields into a new object. The nested
 * enums pair each mode with an integer code, and lookups map a code back to a constant or to null.
 */
package app.brisaria.android.common.device.capture.capture

class CaptureSettings() {
    var zoom: Float? = null
    var afMode: AFMode = AFMode.AUTO
    var aeMode: AEMode = AEMode.ON
    var awbMode: AWBMode = AWBMode.AUTO
    var maxPixelSize: Float = MAX_DEFAULT_MPIX
    var focusDistance: Float = 0F

    /**
     * All six fields are copied, including the nullable zoom.
     */
    constructor(source: CaptureSettings): this() {
        this.zoom = source.zoom
        this.focusDistance = source.focusDistance
        this.afMode = source.afMode
        this.aeMode = source.aeMode
        this.awbMode = source.awbMode
        this.maxPixelSize = source.maxPixelSize
    }

    override fun toString(): String {
        // zoom and focusDistance are left out of this text.
        return "{af=$afMode,ae=$aeMode,aws=$awbMode,pixel=$maxPixelSize}"
    }

    /**
     * FIXED and FIXED_NOT_MANUAL share code 0, so getAFMode(0) returns FIXED because find stops at
     * the first constant in declaration order.
     */
    enum class AFMode(val mode: Int, val legacyMode: String) {
        FIXED(0, "fixed"),
        FIXED_NOT_MANUAL(0, ""),
        INFINITY(-1, "infinity"),
        AUTO(1,"auto"),
        CONTINUOUS_PICTURE(4,"continuous-picture"),
        EDOF(5, "edof"),
        MACRO(2, "macro"),
        CONTINUOUS_VIDEO(3, "continuous-video");

        companion object {
            /**
             * Unknown codes such as 6 give null, and -1 gives INFINITY.
             */
            fun getAFMode(mode: Int): AFMode? {
                return values().find { it.mode == mode }
            }
        }
    }

    enum class AEMode(val mode: Int) {
        OFF(0),
        ON(1),
        ON_AUTO_FLASH(2),
        ON_ALWAYS_FLASH(3),
        ON_AUTO_FLASH_REDEYE(4)
    }

    enum class AWBMode(val mode: Int) {
        OFF(0),
        AUTO(1),
        INCANDESCENT(2),
        FLUORESCENT(3),
        WARM_FLUORESCENT(4),
        DAYLIGHT(5),
        CLOUDY_DAYLIGHT(6),
        TWILIGHT(7),
        SHADE(8);

        companion object {
            /**
             * Codes 0 to 8 each map to one constant, and any other code gives null.
             */
            fun getAWBMode(mode: Int): AWBMode? {
                return values().find { it.mode == mode }
            }
        }
    }

    companion object {
        /**
         * The default for maxPixelSize.
         */
        const val MAX_DEFAULT_MPIX = 30f
    }
}
