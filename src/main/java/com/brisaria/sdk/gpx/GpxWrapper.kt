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
    fun getCaptureKey(): String

    /**
     * Value of the time tag
     * @return timestamp of the moment of capturing
     */
    fun getTimestamp(): Long

    /**
     * MAPAppNameString tag with the app name
     */
    fun getAppName(): String

    /**
     * MAPVersionString tag with the app version
     */
    fun getAppVersion(): String

    /**
     * Camera direction offset from the MAPDirectionOffset tag, or null if it is missing or can't be parsed.
     */
    val cameraOffset: Float?
}
