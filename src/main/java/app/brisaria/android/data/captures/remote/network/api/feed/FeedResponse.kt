/*
 * Is the top of the parsed reply: Gson places the "data" object here, and it stays null when the
 * reply lacks that key.
 */
package app.brisaria.android.data.captures.remote.network.api.feed

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(equalsHashCode = Mode.OMIT, toString = Mode.OMIT)
class FeedResponse(@SerializedName("data") val feedData: FeedData?)
