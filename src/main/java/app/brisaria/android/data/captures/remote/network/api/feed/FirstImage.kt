/*
 * Carries the first image of a FeedItem, read from its "first_image" object; only the
 * "thumb_512_url" link is kept, and it may be null.
 */
package app.brisaria.android.data.captures.remote.network.api.feed

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(equalsHashCode = Mode.OMIT, toString = Mode.OMIT)
class FirstImage(@SerializedName("thumb_512_url") val thumbUrl512: String?)
