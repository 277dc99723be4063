/*
 * Holds paging state from "page_info". Unlike the other models it uses body properties with null
 * defaults instead of constructor parameters, so any key missing from the reply stays null.
 */
package app.brisaria.android.data.captures.remote.network.api.feed

import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.DataClassGenerate
import com.facebook.kotlin.compilerplugins.dataclassgenerate.annotation.Mode
import com.google.gson.annotations.SerializedName

@DataClassGenerate(equalsHashCode = Mode.OMIT, toString = Mode.OMIT)
class PageInfo {
    @SerializedName("delta_cursor") var deltaCursor: String? = null

    @SerializedName("end_cursor") var endCursor: String? = null

    /**
     * Both flags are nullable Booleans, so null means the key was absent and must be told apart
     * from false.
     */
    @SerializedName("has_next_page") var hasNextPage: Boolean? = null

    @SerializedName("has_previous_page") var hasPreviousPage: Boolean? = null

    @SerializedName("start_cursor") var startCursor: String? = null
}
