package com.brisaria.sdk.gpx

import androidx.annotation.WorkerThread

/**
 * Wrapper for reading well known attributes (the key to the capture sequence) and other MAPSdk-specific values from a gpx file.
 */
@WorkerThread
interface GpxWrapper {
    /**
     * Sequence key from the MAPSequenceUUID tag
     */
    val captureKey: String

    /**
     * Value of the time tag
     * @return timestamp of the moment of capturing
     */
    val timestamp: Long

    /**
     * MAPAppNameString tag with the app name
     */
    val appName: String

    /**
     * MAPVersionString tag with the app version
     */
    val appVersion: String

    /**
     * Camera direction offset from the MAPDirectionOffset tag, or null if it is missing or can't be parsed.
     */
    val cameraOffset: Float?
}
