/*
 * Holds one capture's metadata as an immutable MLYCapture value. The constructor fills any omitted
 * field with a default, such as the file path, app name and version, current time or default time
 * zone, and derives date from lastModified. Changes go through copy, which returns a new instance.
 * Equality and hashing cover every stored property.
 */
package com.brisaria.sdk.sequence

import androidx.annotation.VisibleForTesting
import com.brisaria.sdk.internal.utils.MAPUtilsInternal
import java.util.Date
import java.util.TimeZone

/**
 * When vrsFilePath is omitted, a folder "/data/c1" and name "trip" give "/data/c1/trip.vrs";
 * lastModified defaults to the construction time in milliseconds.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal class MLYCaptureImpl(
    override val id: String,
    override val name: String,
    override val privateFolderPath: String,
    override val imageCount: Int = 0,
    override val vrsFilePath: String = "$privateFolderPath/$name.vrs",
    override val appName: String = MAPUtilsInternal.getAppName(),
    override val appVersion: String = MAPUtilsInternal.getAppVersion(),
    override val lastModified: Long = System.currentTimeMillis(),
    override val uploadState: MLYCaptureState = MLYCaptureState.NONE,
    override val retriesCounter: Int = 0,
    override val previewImagePath: String? = null,
    override val sizeInBytes: Long = 0L,
    override val distance: Float = 0f,
    override val timeZone: String? = TimeZone.getDefault().id
) : MLYCapture {
    /**
     * Derived at construction from lastModified rather than passed in, so instances with equal
     * lastModified always hold equal dates.
     */
    override val date: Date = Date(lastModified)
    /**
     * Computed once, since no property can change afterwards; equal instances concatenate to the
     * same string and so share a hash code, and a null preview path or time zone enters that
     * string as "null".
     */
    private val hashCode =
        (id + name + date + privateFolderPath + imageCount + vrsFilePath + appName + appVersion + lastModified + uploadState + retriesCounter + previewImagePath + sizeInBytes + distance + timeZone).hashCode()

    /**
     * Builds a new instance and leaves this one unchanged; uploadStage becomes uploadState, and
     * the new date comes from lastModified.
     */
    override fun copy(
        id: String,
        name: String,
        date: Date,
        privateFolderPath: String,
        imageCount: Int,
        vrsFilePath: String,
        appName: String,
        appVersion: String,
        lastModified: Long,
        uploadStage: MLYCaptureState,
        retriesCounter: Int,
        previewImagePath: String?,
        sizeInBytes: Long,
        distance: Float,
        timeZone: String?
    ): MLYCapture = MLYCaptureImpl(
        id = id,
        name = name,
        privateFolderPath = privateFolderPath,
        imageCount = imageCount,
        vrsFilePath = vrsFilePath,
        appName = appName,
        appVersion = appVersion,
        lastModified = lastModified,
        uploadState = uploadStage,
        retriesCounter = retriesCounter,
        previewImagePath = previewImagePath,
        sizeInBytes = sizeInBytes,
        distance = distance,
        timeZone = timeZone
    )

    override fun equals(other: Any?): Boolean {
        // Only another MLYCaptureImpl can be equal, so another MLYCapture implementation with
        // identical values compares unequal.
        return other is MLYCaptureImpl
                && other.id == id
                && other.name == name
                && other.date == date
                && other.privateFolderPath == privateFolderPath
                && other.imageCount == imageCount
                && other.vrsFilePath == vrsFilePath
                && other.appName == appName
                && other.appVersion == appVersion
                && other.lastModified == lastModified
                && other.uploadState == uploadState
                && other.retriesCounter == retriesCounter
                && other.previewImagePath == previewImagePath
                && other.sizeInBytes == sizeInBytes
                && other.distance == distance
                && other.timeZone == timeZone
    }

    override fun hashCode() = hashCode
}
