/*
 * Converts images between the database MLYImageEntity and the sequence-layer MLYImage; both
 * directions copy the same eleven fields under identical names.
 */
package com.brisaria.sdk.mappers

import androidx.annotation.VisibleForTesting
import com.brisaria.sdk.database.entity.MLYImageEntity
import com.brisaria.sdk.sequence.MLYImage

/**
 * Reads a stored row into an in-memory image; the return type is inferred from the MLYImage
 * constructor.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal fun MLYImageEntity.asMLYImage() = MLYImage(
    id = this.id,
    captureId = this.captureId,
    path = this.path,
    captureTimestampMillis = this.captureTimestampMillis,
    sizeInBytes = this.sizeInBytes,
    latitude = this.latitude,
    longitude = this.longitude,
    heading = this.heading,
    rotationDegrees = this.rotationDegrees,
    uploadTime = this.uploadTime,
    uploadHandle = this.uploadHandle
)

/**
 * The inverse of asMLYImage, mapping each field back one to one.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal fun MLYImage.asMLYImageEntity() = MLYImageEntity(
    id = this.id,
    captureId = this.captureId,
    path = this.path,
    captureTimestampMillis = this.captureTimestampMillis,
    sizeInBytes = this.sizeInBytes,
    latitude = this.latitude,
    longitude = this.longitude,
    heading = this.heading,
    rotationDegrees = this.rotationDegrees,
    uploadTime = this.uploadTime,
    uploadHandle = this.uploadHandle
)
