/*
 * Shows the user's feed as cards in a pull-to-refresh list. Once the view is started, it passes
 * each logged-in user from the activity-shared MainViewModel to FeedViewModel. It then collects
 * FeedViewModel's feed, sorts it with FeedItem.createdAtComparator, and shows only items of type
 * "UPLOAD". A swipe refreshes both view models, and card clicks go to TabbedMainActivity.
 */
package app.brisaria.android.old.feed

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
import app.brisaria.android.domain.model.feed.FeedItem
import app.brisaria.android.domain.model.userstate.UserState
import app.brisaria.android.old.activity.TabbedMainActivity
import app.brisaria.android.old.cards.CardAdapter
import app.brisaria.android.old.cards.CardItem
import app.brisaria.android.old.tabs.CardViewFragment
import app.brisaria.android.presentation.MainViewModel
import app.brisaria.android.presentation.feed.FeedViewModel
import com.brisaria.app.R
import kotlinx.coroutines.flow.collectLatest

class HomeFragment : CardViewFragment() {

  companion object {
    private val TAG = HomeFragment::class.java.canonicalName
  }

  /**
   * Set in onCreateView; reading it before then throws because it is lateinit.
   */
  lateinit var swipeRefresh: SwipeRefreshLayout

  private val mainViewModel by activityViewModels<MainViewModel>()
  val feedViewModel by viewModels<FeedViewModel>()

  /**
   * Holds the final flag of the latest feed response; until a final response arrives,
   * isRecyclerViewRefreshing reports true.
   */
  var finalResponse = false

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    BrisariaLogger.d(TAG, "onCreateView()")

    val view = inflater.inflate(R.layout.fragment_home, container, false)
    setup(view)
    emptyView = view.findViewById(R.id.feed_empty)
    swipeRefresh = view.findViewById(R.id.feed_swiperefresh)
    swipeRefresh.setOnRefreshListener { refresh() }
    return mainView
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    viewLifecycleOwner.lifecycleScope.launchWhenStarted {
      // Only LoggedIn states reach feedOnUser; any other state leaves the feed untouched.
      mainViewModel.userFlow.collectLatest { user ->
        if (user is UserState.LoggedIn) {
          feedViewModel.feedOnUser(user.user)
        }
      }
    }
    viewLifecycleOwner.lifecycleScope.launchWhenStarted {
      feedViewModel.feed.collectLatest { response ->
        when (response) {
          else -> {
            // Every response, partial or final, replaces the shown list and stops the swipe
            // spinner.
            setFeed(response.feed.sortedWith(FeedItem.createdAtComparator))
            swipeRefresh.isRefreshing = false
            finalResponse = response.final
          }
        }
      }
    }
  }

  override fun isRecyclerViewRefreshing(): Boolean {
    return !finalResponse
  }

  private fun refresh() {
    // A swipe reloads organizations as well as the feed.
    mainViewModel.refreshOrganizations()
    feedViewModel.refresh()
  }

  override fun loadMore() {
    feedViewModel.loadMore()
  }

  override fun onItemClicked(cardItem: CardItem) {
    // Non-feed cards are ignored; the cast throws if the host activity is not a
    // TabbedMainActivity.
    if (cardItem is FeedItem) {
      (mainActivity as TabbedMainActivity).onCardClicked(this, cardItem, false)
    }
  }

  override fun createAdapter(): CardAdapter {
    return FeedCardAdapter(
        mainActivity, R.layout.card_feed_level1_1, this)
  }

  @UiThread
  fun setFeed(feed: List<FeedItem>) {
    BrisariaLogger.d(TAG, "setFeed size ${feed.size}")

    displayRecyclerView(feed.isNotEmpty())
    val uploadFeedText = feed.filter { it.type == "UPLOAD" }
    // This second call decides visibility. For example, 5 items with none of type "UPLOAD" hide
    // the list, and the adapter keeps its previous contents.
    displayRecyclerView(uploadFeedText.isNotEmpty())
    BrisariaLogger.v(TAG, "Added ${feed.size} feed items, total size: ${uploadFeedText.size}")
    if (uploadFeedText.isNotEmpty()) {
      // Returns without updating if the adapter has not been created yet.
      val profileAdapter = cardAdapter ?: return
      profileAdapter.setList(uploadFeedText)
      profileAdapter.notifyDataSetChanged()
    }
  }
}
