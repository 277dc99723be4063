/*
 * Shows leaderboards in a pager with one tab per period and filters them by a location picked in
 * the activity's search view. On view creation it sets the pager adapter, requests an initial
 * leaderboard, and labels tabs through the adapter's position-to-period mapping. It also installs
 * a search service and a selection handler that passes the chosen location's key to the view
 * model. onDestroyView resets that handler.
 */
package app.brisaria.android.presentation.leaderboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.fragment.app.viewModels
import androidx.viewpager2.widget.ViewPager2
import app.brisaria.android.common.android.view.geo.GeocoderAutoCompleteViewBrisaria
import app.brisaria.android.common.android.view.geo.SearchService
import app.brisaria.android.common.android.view.keyboard.hideKeyboard
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.domain.controller.location.LocationSearchControllerImpl
import app.brisaria.android.domain.model.leaderboard.Period
import app.brisaria.android.domain.model.location.SearchedMapLocation
import app.brisaria.android.old.activity.BaseFragment
import app.brisaria.android.presentation.leaderboard.period.PeriodsHolderAdapter
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.brisaria.app.R
import java.util.Locale

class LeaderboardFragment: BaseFragment() {

    private lateinit var leaderboardPager: ViewPager2
    private val viewModel: LeaderboardViewModel by viewModels()
    private lateinit var search: GeocoderAutoCompleteViewBrisaria

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Uses the base class's view when it returns one and otherwise inflates the leaderboard
        // layout, so the ids looked up below must exist in whichever view comes back.
        val view = super.onCreateView(inflater, container, savedInstanceState)
            ?: inflater.inflate(R.layout.fragment_leaderboard, container, false)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        leaderboardPager = view.findViewById(R.id.leaderboard_pager)
        leaderboardPager.adapter = PeriodsHolderAdapter(this)

        // First request carries no location; a later search selection calls the same method with
        // the location's key.
        viewModel.updateLeaderboard()

        val tabLayout = view.findViewById<TabLayout>(R.id.tab_layout)
        // Each tab's text comes from mapping its pager position to a Period, so the labels follow
        // the adapter's ordering.
        TabLayoutMediator(tabLayout, leaderboardPager) { tab, position ->
            tab.setText(getNameStringRes(PeriodsHolderAdapter.toPeriod(position)))
        }.attach()

        // Search layout
        search = requireActivity().findViewById(R.id.app_bar_search)

        search.setSearchService(object : SearchService {

            private val locationSearchController = LocationSearchControllerImpl()

            override fun searchFor(searchToken: String): List<SearchedMapLocation> {
                // Queries use Locale.US whatever the device locale is.
                return locationSearchController.searchFor(searchToken, Locale.US)
            }
        })

        search.onLocationSelected {
            BrisariaLogger.v(TAG, "Location selected")
            hideKeyboard(search)
            search.clearFocus()
            viewModel.updateLeaderboard(it.key)
        }
    }

    override fun onDestroyView() {
        // The activity's search view outlives this view, so its selection handler is reset here.
        search.onLocationSelected { }
        super.onDestroyView()
    }

    @StringRes
    private fun getNameStringRes(period: Period) = when (period) {
        Period.WEEK -> R.string.leaderboard_period_week
        Period.MONTH -> R.string.leaderboard_period_month
        Period.ALL_TIME -> R.string.leaderboard_period_all_time
    }

    companion object {
        private val TAG = LeaderboardFragment::class.java.simpleName
    }
}
