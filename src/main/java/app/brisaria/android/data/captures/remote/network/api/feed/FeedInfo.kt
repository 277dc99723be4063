/*
 * Holds one page of the feed: the item list from "nodes", which may be null, and the paging state
 * read from "page_info" into PageInfo.
 */
package app.brisaria.android.data.captures.remote.network.api.feed

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(equalsHashCode = Mode.OMIT, toString = Mode.OMIT)
class FeedInfo(@SerializedName("nodes") val feedItems: List<FeedItem>?, @SerializedName("page_info") val pageInfo: PageInfo)
