/*
 * Wraps the object under the "feed" key of the "fetch__User" field, linking FeedData down to
 * FeedInfo.
 */
package app.brisaria.android.data.captures.remote.network.api.feed

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(equalsHashCode = Mode.OMIT, toString = Mode.OMIT)
class Feed(@SerializedName("feed") val feed: FeedInfo)
