/*
 * Gson-mapped cursor paging state: start, end and delta cursors plus nullable Boolean flags, which
 * stay null rather than false when their keys are absent.
 */
package app.brisaria.android.domain.model.feed

import com.google.gson.annotations.SerializedName

class PageInfo {
    @field:SerializedName("start_cursor")
    var startCursor: String? = null

    @field:SerializedName("end_cursor")
    var endCursor: String? = null

    @field:SerializedName("has_next_page")
    var hasNextPage: Boolean? = null

    @field:SerializedName("has_previous_page")
    var hasPreviousPage: Boolean? = null

    @field:SerializedName("delta_cursor")
    var deltaCursor: String? = null
}
