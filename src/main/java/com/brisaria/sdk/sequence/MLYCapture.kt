/*
 * Describes a stored capture through read-only properties: identity, location on disk, app
 * metadata, upload progress, size and distance. copy returns a new capture with chosen properties
 * replaced, and each parameter defaults to the current value. Callers therefore pass only what
 * changes, for example copy(uploadStage = stage), and everything else is kept.
 */
package com.brisaria.sdk.sequence

import java.util.Date

interface MLYCapture {
  val id: String
  val name: String
  val date: Date
  val privateFolderPath: String
  val imageCount: Int
  val vrsFilePath: String
  val appName: String
  val appVersion: String
  val lastModified: Long
  val uploadState: MLYCaptureState
  val retriesCounter: Int
  val previewImagePath: String?
  val sizeInBytes: Long
  val distance: Float
  val timeZone: String?

  fun copy(
      id: String = this.id,
      name: String = this.name,
      date: Date = this.date,
      privateFolderPath: String = this.privateFolderPath,
      imageCount: Int = this.imageCount,
      vrsFilePath: String = this.vrsFilePath,
      appName: String = this.appName,
      appVersion: String = this.appVersion,
      lastModified: Long = this.lastModified,
      uploadStage: MLYCaptureState = this.uploadState,
      retriesCounter: Int = this.retriesCounter,
      previewImagePath: String? = this.previewImagePath,
      sizeInBytes: Long = this.sizeInBytes,
      distance: Float = this.distance,
      timeZone: String? = this.timeZone
  ): MLYCapture
}
