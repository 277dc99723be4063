/*
 * Gson target for one page of feed results: a count, a nullable item list read from the nodes key,
 * and paging info.
 */
package app.brisaria.android.domain.model.feed

import com.google.gson.annotations.SerializedName

class FeedHolder(
        @field:SerializedName("count") val count: Int,
        @field:SerializedName("nodes") val feedItems: List<FeedItem>?,
        @field:SerializedName("page_info") val pageInfo: PageInfo
)
