/*
 * Holds a count parsed by Gson from the JSON key "count". Profile.copyFromFeedCountResponce copies
 * it into sequences, using 0 when it is absent.
 */
package app.brisaria.android.domain.model.user

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(equalsHashCode = Mode.KEEP, toString = Mode.KEEP)
class FeedCountResponse(
	@SerializedName("count")
	var sequences: Int? = null
) {
}
