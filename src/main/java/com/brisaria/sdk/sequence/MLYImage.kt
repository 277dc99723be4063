/*
 * Describes one captured image: its owning capture, file path, size, capture time, position,
 * heading and rotation, plus a nullable upload time and handle, with equality given by the data
 * class.
 */
package com.brisaria.sdk.sequence

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode

@DataClassGenerate(equalsHashCode = Mode.KEEP, toString_uniqueJvmName = Mode.OMIT)
data class MLYImage(
    val id: String,
    val captureId: String,
    val path: String,
    val captureTimestampMillis: Long,
    val sizeInBytes: Long,
    val latitude: Double,
    val longitude: Double,
    val heading: Float,
    val rotationDegrees: Int,
    val uploadTime: Long?,
    val uploadHandle: String?
)
