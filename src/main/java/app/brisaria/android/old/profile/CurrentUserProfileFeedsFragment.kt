/*
 * Shows the profile emitted by profileFlow as feeds in a ViewPager under a TabLayout. onCreateView
 * binds both views, and onViewCreated collects the flow; each non-null profile refreshes the
 * inherited fields and rebuilds the pager adapter through setupViews. Tab selection moves the
 * pager only while the fragment is resumed: onResume attaches the listener and locks portrait, and
 * onPause detaches it.
 */
package app.brisaria.android.old.profile

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.viewpager.widget.ViewPager
import app.brisaria.android.domain.controller.profile.ProfileControllerImpl
import com.google.android.material.tabs.TabLayout
import com.brisaria.app.R
import kotlinx.coroutines.flow.collectLatest

class CurrentUserProfileFeedsFragment : UserProfileFragment() {

    private lateinit var pageAdapter: ProfileFeedsPagerAdapter
    private lateinit var tabLayout: TabLayout
    private lateinit var tabViewPager: ViewPager

    /**
     * Maps the selected tab's position to a pager page, and a null tab falls back to page 0.
     */
    private val onTabSelectedListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            tabViewPager.currentItem = tab?.position ?: 0
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {}
        override fun onTabReselected(tab: TabLayout.Tab?) {}
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.profile_tab_fragment, container, false)
        // These lateinit fields must be set before setupViews, onResume or onPause touch them.
        tabLayout = rootView.findViewById(R.id.tab)
        tabViewPager = rootView.findViewById(R.id.tabContentViewPager)
        return rootView
    }

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            // Null emissions are ignored, so any earlier adapter stays in place.
            ProfileControllerImpl.profileFlow.collectLatest { userProfile ->
                userProfile?.let {
                    userName = it.name
                    userKey = it.key
                    profile = it
                    setupViews()
                }
            }
        }
    }

    override fun setupViews() {
        // A new adapter is made on every non-null emission. It uses the child fragment manager, so
        // its pages belong to this fragment rather than the activity.
        pageAdapter = ProfileFeedsPagerAdapter(childFragmentManager)
        tabViewPager.adapter = pageAdapter
    }

    override fun openLeaderboard() {
        // The action id must be reachable from the current navigation destination, or navigate
        // fails.
        findNavController().navigate(R.id.action_profile_fragment_to_leaderboard_fragment)
    }

    override fun onResume() {
        super.onResume()

        // Applied on every resume, so portrait is enforced again whenever the user returns to this
        // screen.
        mainActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        tabLayout.addOnTabSelectedListener(onTabSelectedListener)
    }

    override fun onPause() {
        // Pairs with the add in onResume, so repeated resume cycles don't stack listeners.
        // clearOnPageChangeListeners then drops every page listener on the pager, including any
        // registered elsewhere.
        tabLayout.removeOnTabSelectedListener(onTabSelectedListener)
        tabViewPager.clearOnPageChangeListeners()
        super.onPause()
    }
}
