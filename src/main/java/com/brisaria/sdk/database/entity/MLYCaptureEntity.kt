/*
 * Defines the Room row that stores one capture in the "mlyCaptures" table: its folders,
 * MLYCaptureState, upload retry count, timestamp and time zone, preview image, image count,
 * distance, size and the app that recorded it. Every field is immutable, so a changed capture is a
 * new instance. The hand-written equals and hashCode read the same fourteen fields, so two rows
 * are equal only when each column matches.
 */
package com.brisaria.sdk.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.brisaria.sdk.sequence.MLYCaptureState

/**
 * The id column is the primary key, so inserting a second entity with an existing id clashes with
 * the stored row. Columns take the names given in ColumnInfo, for example timeZone is stored as
 * "timezone".
 */
@Entity(tableName = "mlyCaptures")
@DataClassGenerate(toString_uniqueJvmName = Mode.OMIT, equalsHashCode = Mode.KEEP)
internal data class MLYCaptureEntity(
      @ColumnInfo(name = "id")
      @PrimaryKey
      val id: String,
      @ColumnInfo(name = "name")
      val name: String,
      @ColumnInfo(name = "privateFolderPath")
      val privateFolderPath: String,
      @ColumnInfo(name = "vrsFolderPath")
      val vrsFolderPath: String?,
      @ColumnInfo(name = "state")
      val state: MLYCaptureState,
      @ColumnInfo(name = "uploadRetriesCounter")
      val uploadRetriesCounter: Int,
      @ColumnInfo(name = "captureTimestampMillis")
      val captureTimestampMillis: Long,
      @ColumnInfo(name = "timezone")
      val timeZone: String?,
      @ColumnInfo(name = "previewImagePath")
      val previewImagePath: String?,
      @ColumnInfo(name = "imageCount")
      val imageCount: Int,
      @ColumnInfo(name = "distance")
      val distance: Float,
      @ColumnInfo(name = "sizeInBytes")
      val sizeInBytes: Long,
      @ColumnInfo(name = "appName")
      val appName: String,
      @ColumnInfo(name = "appVersion")
      val appVersion: String,
) {

   /**
    * The identity check returns early for the same instance. Any non-MLYCaptureEntity, including
    * null, is unequal. The fields are then compared in declaration order, and the first mismatch
    * returns false.
    */
   override fun equals(other: Any?): Boolean {
      if (this === other) return true

      if (other !is MLYCaptureEntity) return false

      if (id != other.id) return false
      if (name != other.name) return false
      if (privateFolderPath != other.privateFolderPath) return false
      if (vrsFolderPath != other.vrsFolderPath) return false
      if (state != other.state) return false
      if (uploadRetriesCounter != other.uploadRetriesCounter) return false
      if (captureTimestampMillis != other.captureTimestampMillis) return false
      if (timeZone != other.timeZone) return false
      if (previewImagePath != other.previewImagePath) return false
      if (imageCount != other.imageCount) return false
      // Float.compareTo is used instead of ==, so NaN equals NaN and 0.0f differs from -0.0f. This
      // matches distance.hashCode(), which also tells those two zeros apart, so equal entities
      // always hash alike.
      if (distance.compareTo(other.distance) != 0) return false
      if (sizeInBytes != other.sizeInBytes) return false
      if (appName != other.appName) return false
      return appVersion == other.appVersion
   }

   /**
    * Each step folds in one field as result = 31 * result + fieldHash, in the same order as
    * equals. Null optional strings add 0, so a null vrsFolderPath turns that step into result *
    * 31. Int fields add their raw value.
    */
   override fun hashCode(): Int {
      var result = id.hashCode()
      result = 31 * result + name.hashCode()
      result = 31 * result + privateFolderPath.hashCode()
      result = 31 * result + (vrsFolderPath?.hashCode() ?: 0)
      result = 31 * result + state.hashCode()
      result = 31 * result + uploadRetriesCounter
      result = 31 * result + captureTimestampMillis.hashCode()
      result = 31 * result + (timeZone?.hashCode() ?: 0)
      result = 31 * result + (previewImagePath?.hashCode() ?: 0)
      result = 31 * result + imageCount
      result = 31 * result + distance.hashCode()
      result = 31 * result + sizeInBytes.hashCode()
      result = 31 * result + appName.hashCode()
      result = 31 * result + appVersion.hashCode()
      return result
   }
}
