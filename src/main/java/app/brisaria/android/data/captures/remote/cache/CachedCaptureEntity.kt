/*
 * Room row for one capture in the captures table, keyed by captureKey and otherwise holding
 * timestamps, status strings, counts and optional thumbnail and image references. The
 * DataClassGenerate annotation keeps equals and hashCode and omits toString. createdAtSeconds is
 * the field LocalCapturesByCreatedAtDesc sorts on, and errorCode is the only mutable property.
 */
package app.brisaria.android.data.captures.remote.cache

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode

@DataClassGenerate(
    toString = Mode.OMIT,
    equalsHashCode = Mode.KEEP,
)
/**
 * Two properties map to differently named columns, so raw SQL must use captureKey for key and
 * capturesAtSeconds for capturedAtSeconds; errorCode's column default UNSET matches the version 1
 * to 2 migration.
 */
@Entity(tableName = "captures")
data class CachedCaptureEntity(
    @PrimaryKey
    @ColumnInfo(name = "captureKey")
    val key: String,
    @ColumnInfo
    val createdAtSeconds: Long,
    @ColumnInfo(name = "capturesAtSeconds")
    val capturedAtSeconds: Long,
    @ColumnInfo
    val timezone: String?,
    @ColumnInfo
    val clusterId: String,
    @ColumnInfo
    val type: String,
    @ColumnInfo
    val status: String,
    @ColumnInfo
    val anonymizationStatus: String,
    @ColumnInfo
    val initialProcessingStatus: String,
    @ColumnInfo
    val tilerStatus: String,
    @ColumnInfo
    val userId: String,
    @ColumnInfo
    val itemCount: Int,
    @ColumnInfo
    val thumbUrl: String?,
    @ColumnInfo
    val imageId: String?,
    @ColumnInfo(defaultValue = "UNSET")
    var errorCode: String
)
