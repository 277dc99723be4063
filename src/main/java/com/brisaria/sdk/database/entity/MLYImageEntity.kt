/*
 * Defines the Room row for one image of a capture in the "mlyImages" table: its file path and
 * size, the location and heading, and the rotation in degrees. It also holds the upload time and
 * upload handle, which are null until set. captureId links each image to a capture's id. equals
 * and hashCode compare all eleven fields.
 */
package com.brisaria.sdk.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode

/**
 * captureId is indexed, so queries that select the images of one capture can use the index. No
 * foreign key is declared, so Room does not check that the capture exists.
 */
@Entity(tableName = "mlyImages")
@DataClassGenerate(toString_uniqueJvmName = Mode.OMIT, equalsHashCode = Mode.KEEP)
internal data class MLYImageEntity(
        @ColumnInfo(name = "id")
        @PrimaryKey
        val id: String,
        @ColumnInfo(name = "captureId", index = true)
        val captureId: String,
        @ColumnInfo(name = "captureTimestampMillis")
        val captureTimestampMillis: Long,
        @ColumnInfo(name = "path")
        val path: String,
        @ColumnInfo(name = "sizeInBytes")
        val sizeInBytes: Long,
        @ColumnInfo(name = "latitude")
        val latitude: Double,
        @ColumnInfo(name = "longitude")
        val longitude: Double,
        @ColumnInfo(name = "heading")
        val heading: Float,
        @ColumnInfo(name = "rotationDegrees")
        val rotationDegrees: Int,
        @ColumnInfo(name = "upload_time")
        val uploadTime: Long?,
        @ColumnInfo(name = "upload_handle")
        val uploadHandle: String?,
) {
   /**
    * A mismatch on any field, checked in declaration order, makes two images unequal. Nullable
    * uploadTime and uploadHandle are equal when both are null.
    */
   override fun equals(other: Any?): Boolean {
      if (this === other) return true

      if (other !is MLYImageEntity) return false

      if (id != other.id) return false
      if (captureId != other.captureId) return false
      if (captureTimestampMillis != other.captureTimestampMillis) return false
      if (path != other.path) return false
      if (sizeInBytes != other.sizeInBytes) return false
      // latitude, longitude and heading use compareTo. This makes NaN equal to itself and keeps
      // 0.0 and -0.0 distinct, which agrees with their hashCode() values.
      if (latitude.compareTo(other.latitude) != 0) return false
      if (longitude.compareTo(other.longitude) != 0) return false
      if (heading.compareTo(other.heading) != 0) return false
      if (rotationDegrees != other.rotationDegrees) return false
      if (uploadTime != other.uploadTime) return false
      return uploadHandle == other.uploadHandle
   }

   /**
    * The fields are folded with multiplier 31 in the same order as equals. A null uploadTime or
    * uploadHandle adds 0, and rotationDegrees adds its raw Int value.
    */
   override fun hashCode(): Int {
      var result = id.hashCode()
      result = 31 * result + captureId.hashCode()
      result = 31 * result + captureTimestampMillis.hashCode()
      result = 31 * result + path.hashCode()
      result = 31 * result + sizeInBytes.hashCode()
      result = 31 * result + latitude.hashCode()
      result = 31 * result + longitude.hashCode()
      result = 31 * result + heading.hashCode()
      result = 31 * result + rotationDegrees
      result = 31 * result + (uploadTime?.hashCode() ?: 0)
      result = 31 * result + (uploadHandle?.hashCode() ?: 0)
      return result
   }
}
