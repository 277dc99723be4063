/*
 * Holds focus and white-balance modes that Gson fills from the JSON keys focus_mode and awb_mode;
 * unset fields stay null.
 */
package app.brisaria.android.common.device.capture

import app.brisaria.android.common.device.capture.capture.CaptureSettings

import com.google.gson.annotations.SerializedName

class ConfigPreferences {
    @SerializedName("focus_mode")
    var focusMode: CaptureSettings.AFMode? = null

    @SerializedName("awb_mode")
    var aWBMode: CaptureSettings.AWBMode? = null
}
