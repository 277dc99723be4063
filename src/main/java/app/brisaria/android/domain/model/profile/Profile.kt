/*
 * Profile data that Gson fills from the JSON field names in the annotations, where only name and
 * key have no constructor default. The raw member-since value stays private and is exposed through
 * a getter that normalizes its unit on every read.
 */
package app.brisaria.android.domain.model.profile

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(
    equalsHashCode = Mode.KEEP,
    toString_uniqueJvmName = Mode.KEEP
)
data class Profile(
    @SerializedName("name") val name: String,
    @SerializedName("key") val key: String,
    @SerializedName("images") val images: Int? = null,
    @SerializedName("distance") val distance: Double? = null,
    @SerializedName("memberSince") private val rawMemberSince: Long? = null,
    @SerializedName("about") val about: String? = null,
    @SerializedName("avatarURL") val avatarURL: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("sequences") val sequences: Int = 0
) {

    // Values above this threshold are taken as milliseconds and converted to seconds
    val memberSince: Long?
        get() = rawMemberSince?.let { time ->
            if (time > 1901191826) {
                // For example, a raw 1600000000000 exceeds the threshold and becomes 1600000000,
                // since integer division drops the leftover milliseconds.
                time / 1000
            } else {
                time
            }
        }
}
