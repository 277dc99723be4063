/*
 * Loads a user's feed from the server one page at a time and publishes the items collected so far
 * through a state flow. loadUserFeed clears the flow and fetches the first page. loadMore fetches
 * the next page with the cursor saved by the previous call. Both share an inProgress flag and
 * lastCursor, read and written inside synchronized blocks, so a call made while another load runs
 * returns at once. The private helper fetches and parses one page, appends its items to the
 * current flow value and emits the result.
 */
package app.brisaria.android.domain.controller.feed

import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.data.BrisariaServerFacade
import app.brisaria.android.domain.model.feed.FeedHolder
import app.brisaria.android.domain.model.user.User
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class FeedControllerImpl(val user: User) : FeedController {

    /**
     * While true, further loads return without fetching; it is reset in finally blocks, so it is
     * cleared even if a load throws.
     */
    private var inProgress = false
    /**
     * Null means there is no next page to ask for, so loadMore does nothing until a load leaves a
     * cursor here.
     */
    private var lastCursor : String? = null
    private val initialFeedResponse = FeedController.FeedResponse.Success(listOf(), null, false)
    private val finalFeedResponse = FeedController.FeedResponse.Success(listOf(), null, true)
    private val serverProxy: BrisariaServerFacade = BrisariaServerFacade()

    private val _userFeed: MutableStateFlow<FeedController.FeedResponse.Success> = MutableStateFlow(initialFeedResponse)
    override val userFeed: StateFlow<FeedController.FeedResponse.Success> = _userFeed.asStateFlow()
    private val pageSize = 50

    override suspend fun loadUserFeed() {
        // Only one load may run at a time
        synchronized(this) {
            if (inProgress)
                return
            else
                inProgress = true
        }

        try {
            BrisariaLogger.d("Loading feed data for user")
            // Emitting the empty list first matters because the helper appends to the current flow
            // value; without it, a reload would add the first page onto the old items.
            _userFeed.emit(initialFeedResponse)
            val userId = user.userId!!
            val authToken = user.token
            val response = loadUserFeed(userId, authToken, null)

            // On failure, observers get an empty list marked final, so they stop waiting for more
            // pages.
            if (response is FeedController.FeedResponse.Error) {
                    _userFeed.emit(finalFeedResponse)
            }

            synchronized(this) {
                // Error, or a page with no endCursor, leaves null, which makes every later
                // loadMore return early.
                lastCursor = when(response) {
                    is FeedController.FeedResponse.Error -> null
                    is FeedController.FeedResponse.Success -> response.cursor
                }
            }
        } finally {
            synchronized(this) { inProgress = false }
        }
    }

    override suspend fun loadMore() {
        synchronized(this) {
            if (inProgress || (lastCursor == null))
                return
            else
                inProgress = true
        }
        try {
            val userId = user.userId!!
            val authToken = user.token
            val response = loadUserFeed(userId, authToken, lastCursor)

            if (response is FeedController.FeedResponse.Error) {
                // Keeps the items already shown and only marks the feed final.
                _userFeed.emit(FeedController.FeedResponse.Success(userFeed.value.feed, null, true))
            }

            synchronized(this) {
                lastCursor = when(response) {
                    is FeedController.FeedResponse.Error -> null
                    is FeedController.FeedResponse.Success -> response.cursor
                }
            }
        } finally {
            synchronized(this) { inProgress = false }
        }
    }

    private suspend fun loadUserFeed(userId: String, authToken: String, cursor: String? = null) : FeedController.FeedResponse {

        val response = try {
            serverProxy.loadUserFeed(userId, authToken, pageSize, cursor)
        } catch (ex: IOException) {
            BrisariaLogger.d("Can't load the user's feed (okio IO)")
            return FeedController.FeedResponse.Error()
        }

        if (!response.isSuccessful) {
            BrisariaLogger.d("Feed loading response unsuccessful, ${response.message}")
            // The response is closed before returning because its body is never read on this path.
            response.close()
            return FeedController.FeedResponse.Error(response.code, response.message)
        }

        val jsonString = try {
            // A missing body becomes an empty string, which the JSON step below rejects, so the
            // result is an Error.
            response.body?.string() ?: ""
        } catch (ex: IOException) {
            BrisariaLogger.d("Can't read the user's feed (okio IO)")
            return FeedController.FeedResponse.Error()
        }

        val feedJson = try {
            // The items sit under data, then fetch__User, then feed; that object is turned back
            // into text for Gson.
            JSONObject(jsonString).getJSONObject("data").getJSONObject("fetch__User").getJSONObject("feed")
        } catch (ex: JSONException) {
            BrisariaLogger.i("Json parse exception while reading string from the MLY server", ex)
            return FeedController.FeedResponse.Error()
        }.toString()

        val feed = try {
            Gson().fromJson(feedJson, FeedHolder::class.java)
        } catch (ex: JsonSyntaxException) {
            BrisariaLogger.i("Json syntax exception while parsing profile", ex)
            return FeedController.FeedResponse.Error()
        }

        // New items are appended to the ones already shown
        val images = userFeed.value.feed.toMutableList()
        // A null hasNextPage counts as the last page; for example, null != true gives final =
        // true.
        val final = feed.pageInfo.hasNextPage != true

        // When feedItems is null, nothing is emitted, but the method still returns Success with
        // the page's endCursor.
        feed.feedItems?.let {
            images.addAll(it)
            _userFeed.emit(FeedController.FeedResponse.Success(images, feed.pageInfo.endCursor, final))
        }

        BrisariaLogger.v("Feed loaded, current size=${images.size}, final=$final")
        // The returned Success always has final set to true; in this class its callers read only
        // its cursor, and the flow already holds the real final flag.
        return FeedController.FeedResponse.Success(images, feed.pageInfo.endCursor, true)
    }
}
