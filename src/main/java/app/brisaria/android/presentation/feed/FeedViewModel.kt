/*
 * Holds one user's feed for the UI. feedOnUser builds a feed controller for the user, points the
 * exposed feed at that controller's flow, and starts the first load. Loading, paging and refresh
 * all run the controller on the IO dispatcher in the view model's scope. feedOnUser must run
 * before loadMore or refresh, because the controller is lateinit. Until then, feed holds an empty
 * success value.
 */
package app.brisaria.android.presentation.feed

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.brisaria.android.domain.controller.feed.FeedController
import app.brisaria.android.domain.controller.feed.FeedControllerImpl
import app.brisaria.android.domain.model.user.User
import app.brisaria.android.domain.model.user.UserImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class FeedViewModel(
    application: Application,
) : AndroidViewModel(application) {

    private lateinit var feedController: FeedController

    var feed: StateFlow<FeedController.FeedResponse.Success?> = MutableStateFlow<FeedController.FeedResponse.Success>(
        FeedController.FeedResponse.Success(listOf(), null, true)
    )

    fun feedOnUser(user: User) {
        // Missing id and name fall back to empty strings for the feed controller
        feedController = FeedControllerImpl(
            UserImpl.constructUser(
                userId = user.userId ?: "",
                userName = user.userName ?: "",
                token = user.token,
                email = user.email,
            )
        )
        // The property is reassigned rather than updated, so collectors that read the earlier
        // placeholder flow keep it and must read feed again after this call.
        feed = feedController.userFeed
        loadForUser()
    }

    private fun loadForUser() {
        viewModelScope.launch(Dispatchers.IO) {
            feedController.loadUserFeed()
        }
    }

    fun loadMore() {
        viewModelScope.launch(Dispatchers.IO) {
            feedController.loadMore()
        }
    }

    fun refresh() {
        loadForUser()
    }

}
