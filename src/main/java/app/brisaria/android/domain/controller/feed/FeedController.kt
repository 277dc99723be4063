/*
 * Declares a feed loader with an initial load and a load-more call, whose successful results come
 * out through the userFeed state flow as a nullable Success.
 */
package app.brisaria.android.domain.controller.feed

import app.brisaria.android.domain.model.feed.FeedItem

import kotlinx.coroutines.flow.StateFlow

interface FeedController {
    suspend fun loadUserFeed()
    suspend fun loadMore()
    val userFeed: StateFlow<FeedResponse.Success?>

    sealed class FeedResponse {
        class Success(
            val feed: List<FeedItem>,
            val cursor: String?,
            val final: Boolean
        ) : FeedResponse()
        // When not given, the error code defaults to -1 and the message to null.
        class Error(val errorCode: Int = -1, val errorMessage: String? = null) : FeedResponse()

    }
}
