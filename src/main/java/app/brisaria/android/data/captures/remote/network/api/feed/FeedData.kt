/*
 * Holds the "fetch__User" object found under the reply's "data" key; it is nullable, so a reply
 * without that object leaves it null.
 */
package app.brisaria.android.data.captures.remote.network.api.feed

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(equalsHashCode = Mode.OMIT, toString = Mode.OMIT)
class FeedData(@SerializedName("fetch__User") val user: Feed?)
