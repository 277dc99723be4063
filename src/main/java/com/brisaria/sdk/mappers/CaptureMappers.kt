/*
 * Converts captures between the sequence-layer MLYCapture and the database MLYCaptureEntity by
 * copying each field to its counterpart, so storage and the rest of the SDK exchange the same
 * capture data.
 */
package com.brisaria.sdk.mappers

import androidx.annotation.VisibleForTesting
import com.brisaria.sdk.database.entity.MLYCaptureEntity
import com.brisaria.sdk.sequence.MLYCapture
import com.brisaria.sdk.sequence.MLYCaptureImpl

/**
 * Names differ across the two sides: vrsFilePath maps to vrsFolderPath, uploadState to state,
 * retriesCounter to uploadRetriesCounter, and lastModified to captureTimestampMillis.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal fun MLYCapture.asMLYCaptureEntity(): MLYCaptureEntity = MLYCaptureEntity(
    id = this.id,
    name = this.name,
    privateFolderPath = this.privateFolderPath,
    vrsFolderPath = this.vrsFilePath,
    state = this.uploadState,
    uploadRetriesCounter = this.retriesCounter,
    captureTimestampMillis = this.lastModified,
    timeZone = this.timeZone,
    previewImagePath = this.previewImagePath,
    imageCount = this.imageCount,
    distance = this.distance,
    sizeInBytes = this.sizeInBytes,
    appName = this.appName,
    appVersion = this.appVersion
)

/**
 * A null vrsFolderPath becomes an empty string, so a null path does not survive a round trip; the
 * result is built as MLYCaptureImpl but typed as MLYCapture.
 */
@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
internal fun MLYCaptureEntity.asMLYCapture(): MLYCapture = MLYCaptureImpl(
    id = this.id,
    name = this.name,
    privateFolderPath = this.privateFolderPath,
    imageCount = this.imageCount,
    vrsFilePath = this.vrsFolderPath ?: "",
    appName = this.appName,
    appVersion = this.appVersion,
    lastModified = this.captureTimestampMillis,
    uploadState = this.state,
    retriesCounter = this.uploadRetriesCounter,
    previewImagePath = this.previewImagePath,
    sizeInBytes = this.sizeInBytes,
    distance = this.distance,
    timeZone = this.timeZone,
)
