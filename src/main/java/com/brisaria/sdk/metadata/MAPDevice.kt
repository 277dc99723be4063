/*
 * Holds the running Android device's brand and model, paired with a camera identifier the caller
 * supplies.
 */
package com.brisaria.sdk.metadata

import android.os.Build

class MAPDevice private constructor(
        // Manufacturer
        val make: String,
        // Device model
        val model: String,
        // Identifier of the camera
        val UUID: String) {

    companion object {

        @JvmStatic
        fun thisDevice(cameraUUID: String): MAPDevice {
            // Make is filled from Build.BRAND, not Build.MANUFACTURER; the private constructor
            // leaves this factory as the only way to create one.
            return MAPDevice(Build.BRAND, Build.MODEL, cameraUUID)
        }
    }
}
