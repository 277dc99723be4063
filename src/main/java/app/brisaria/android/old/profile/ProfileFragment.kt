/*
 * Shows a user's feed as a list of upload cards, with swipe-to-refresh and paging. onCreateView
 * builds the view through the base class and wires the refresh gesture. onViewCreated starts two
 * collectors tied to the view lifecycle: one asks the feed view model for a new feed whenever the
 * activity's user flow emits, the other sorts each response, shows it and records whether it was
 * final. userName and userKey are read when the user flow emits, so values set later are used only
 * on the next emission.
 */
package app.brisaria.android.old.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.UiThread
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.domain.controller.authentication.AuthenticationControllerImpl
import app.brisaria.android.domain.model.feed.FeedItem
import app.brisaria.android.domain.model.user.User
import app.brisaria.android.old.activity.TabbedMainActivity
import app.brisaria.android.old.cards.CardAdapter
import app.brisaria.android.old.cards.CardItem
import app.brisaria.android.old.tabs.CardViewFragment
import app.brisaria.android.presentation.MainViewModel
import app.brisaria.android.presentation.feed.FeedViewModel
import com.brisaria.app.R
import kotlinx.coroutines.flow.collectLatest

class ProfileFragment : CardViewFragment() {

    lateinit var swipeRefresh: SwipeRefreshLayout
    private val mainViewModel: MainViewModel by activityViewModels()
    internal val feedViewModel: FeedViewModel by viewModels()
    internal var userName: String? = null
    var userKey: String? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        BrisariaLogger.d(TAG, "onCreateView()")
        // setup has to run first, because setupData looks up the refresh view inside mainView.
        setup(inflater.inflate(R.layout.fragment_profile, container, false))
        setupData()
        return mainView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            // The emitted value is ignored and only triggers a new request, built from this
            // fragment's current userName and userKey, the current access token and an empty
            // string.
            mainViewModel.userFlow.collectLatest {
                feedViewModel.feedOnUser(
                    User(
                        userName,
                        userKey,
                        AuthenticationControllerImpl.currentAccessToken.value,
                        ""
                    )
                )
            }
        }

        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            feedViewModel.feed.collectLatest { response ->
                setFeed(response.feed.sortedWith(FeedItem.Companion.createdAtComparator))
                // Stops the refresh spinner on every response, including empty ones.
                swipeRefresh.isRefreshing = false
                // Drives isRecyclerViewRefreshing, so a response that is not final keeps the list
                // reported as refreshing.
                finalResponse = response.final
            }
        }
    }

    @UiThread
    internal fun setFeed(feed: List<FeedItem>) {
        BrisariaLogger.d(TAG, "setFeed size " + feed.size)

        displayRecyclerView(feed.isNotEmpty())

        val filteredFeed = feed.filter { it.type.equals("UPLOAD") }

        // This later call decides the final visibility. For example, three items with no UPLOAD
        // type hide the list.
        displayRecyclerView(filteredFeed.isNotEmpty())

        BrisariaLogger.v(
            TAG,
            "Added ${feed.size} feed items, total size: ${filteredFeed.size}"
        )

        // When no item passes the filter, the adapter keeps its previous list and the list is only
        // hidden.
        if (filteredFeed.isNotEmpty()) {
            cardAdapter?.run {
                setList(filteredFeed)
                notifyDataSetChanged()
            }
        }
    }

    private fun setupData() {
        swipeRefresh = mainView.findViewById(R.id.feed_swiperefresh)
        swipeRefresh.setOnRefreshListener { refresh() }
    }

    private fun refresh() {
        feedViewModel.refresh()
    }

    override fun isRecyclerViewRefreshing(): Boolean {
        return !finalResponse
    }

    override fun loadMore() {
        feedViewModel.loadMore()
    }

    override fun createAdapter(): CardAdapter {
        return ProfileCardAdapter(mainActivity, R.layout.card_profile_sequence, this)
    }

    override fun onItemClicked(cardItem: CardItem) {
        (activity as? TabbedMainActivity)?.onCardClicked(this, cardItem, false)
    }

    fun setUsername(username: String?) {
        userName = username
    }

    /**
     * Starts false, so before the first response arrives the list counts as refreshing.
     */
    var finalResponse = false
    companion object {
        private val TAG = ProfileFragment::class.java.canonicalName
    }
}
