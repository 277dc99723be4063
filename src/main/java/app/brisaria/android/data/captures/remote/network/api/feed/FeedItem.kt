/*
 * Describes one feed entry as Gson reads it from the "nodes" array: created and captured times in
 * seconds, status fields kept as raw strings, and an optional first image. Several fields are var,
 * so code holding an item can change them after parsing. The companion's ErrorCode enum pairs
 * names with strings of the same form as error_code.
 */
package app.brisaria.android.data.captures.remote.network.api.feed

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(equalsHashCode = Mode.OMIT, toString = Mode.OMIT)
class FeedItem(
    @SerializedName("sequence_key") val sequenceKey: String?,
    @SerializedName("created_at_seconds") val createdAtSeconds: Long,
    @SerializedName("captured_at_seconds") val capturedAtSeconds: Long,
    @SerializedName("thumb_url") var thumbUrl: String?,
    @SerializedName("status") var status: String,
    @SerializedName("cluster_id") var clusterId: String,
    @SerializedName("type") var type: String,
    @SerializedName("item_count") var itemCount: Long,
    @SerializedName("image_id") var imageId: String?,
    @SerializedName("anonymization_status") val anonymizationStatus: String,
    @SerializedName("initial_processing_status") val initialProcessingStatus: String,
    @SerializedName("tiler_status") val tilerStatus: String,
    @SerializedName("timezone") val timezone: String?,
    @SerializedName("error_code") var errorCode: String,
    @SerializedName("first_image") var firstImage: FirstImage?
) {
    companion object {
        /**
         * Each constant's value is the exact string to compare with error_code; to map back,
         * search the entries for a matching value, since a name does not always equal its value.
         */
        enum class ErrorCode(val value: String) {
            /**
             * The no-error case is carried as "UNSET", so a check must match on value, not on the
             * constant's name.
             */
            NO_ERROR("UNSET"),
            RESTRICTED_AREA("RESTRICTED_AREA"),
            INVALID_GPS_DATA("INVALID_GPS_DATA"),
            CORRUPT_IMAGE_DATA("CORRUPT_IMAGE_DATA"),
            UPLOAD_UNRETRIEVABLE("UPLOAD_UNRETRIEVABLE"),
            INVALID_CAPTURE_TIME("INVALID_CAPTURE_TIME"),
            IMAGE_RESOLUTION_EXCEEDS_LIMIT("IMAGE_RESOLUTION_EXCEEDS_LIMIT"),
            INVALID_ZIPFILE("INVALID_ZIPFILE"),
            NO_FRAMES_IN_BLACKVUE("NO_FRAMES_IN_BLACKVUE"),
            CAPTURE_TIME_IN_FUTURE("CAPTURE_TIME_IN_FUTURE")
        }
    }
}
