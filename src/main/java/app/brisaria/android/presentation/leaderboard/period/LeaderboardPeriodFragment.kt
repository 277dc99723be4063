/*
 * Shows the leaderboard entries for one Period in a vertical list. The period comes from the
 * fragment arguments in onViewCreated. While the view is resumed, each emission of the view
 * model's leaders map is reduced to that period's list, put into the adapter, and announced
 * through range notifications. Tapping an entry asks the activity-scoped MainViewModel to load a
 * profile by the entry's name.
 */
package app.brisaria.android.presentation.leaderboard.period

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.domain.model.leaderboard.Period
import app.brisaria.android.old.activity.BaseFragment
import app.brisaria.android.presentation.MainViewModel
import app.brisaria.android.presentation.leaderboard.LeadersAdapter
import com.brisaria.app.R
import kotlinx.coroutines.flow.collectLatest

class LeaderboardPeriodFragment : BaseFragment() {

    private lateinit var leadersRecycleView: RecyclerView

    private val viewModel: LeaderboardPeriodViewModel by viewModels()

    /**
     * Activity-scoped, so it is shared with the activity and its other fragments, unlike
     * viewModel.
     */
    private val mainViewModel: MainViewModel by activityViewModels()

    /**
     * Assigned only in onViewCreated, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var period: Period

    /**
     * Starts empty, so the first emission is reported as a plain insertion.
     */
    val leadersAdapter = LeadersAdapter(listOf()) {
        mainViewModel.loadProfile(it.name)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates the period layout only when the base class supplies no view.
        return super.onCreateView(inflater, container, savedInstanceState)
            ?: inflater.inflate(R.layout.fragment_leaderboard_period, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val bundle = arguments ?: throw IllegalStateException("Arguments bundle can't be null")
        // The arguments must hold a Period under PERIOD_TYPE; if the key is missing, the non-null
        // cast throws.
        period = bundle.get(PERIOD_TYPE) as Period

        leadersRecycleView = view.findViewById(R.id.leaders_list)
        leadersRecycleView.layoutManager = LinearLayoutManager(requireContext())
        leadersRecycleView.adapter = leadersAdapter

        viewLifecycleOwner.lifecycleScope.launchWhenResumed {
            // collectLatest cancels handling of an emission that is still running when a newer one
            // arrives.
            viewModel.leaders.collectLatest { leaders ->
                val oldSize = leadersAdapter.items.size

                // A map without this period is treated as an error, not as an empty list.
                val items = leaders[period] ?: throw IllegalStateException("Empty period $period")

                val newSize = items.size
                leadersAdapter.items = items

                // Notify only the affected ranges instead of refreshing the whole list
                if (oldSize != 0 && newSize != 0) {
                    // For example, with 10 old and 7 new items, rows 0 to 6 change and 3 rows are
                    // removed from position 7.
                    val range = Math.min(oldSize, newSize)
                    BrisariaLogger.v(TAG, "Items range changed $range")
                    leadersAdapter.notifyItemRangeChanged(0, range)
                }
                if (oldSize < newSize) {
                    BrisariaLogger.v(TAG, "Items range inserted $oldSize, ${newSize - oldSize}")
                    leadersAdapter.notifyItemRangeInserted(oldSize, newSize - oldSize)
                } else if (oldSize > newSize) {
                    BrisariaLogger.v(TAG, "Items range removed $oldSize, ${oldSize - newSize}")
                    leadersAdapter.notifyItemRangeRemoved(newSize, oldSize - newSize)
                }
            }
        }
    }

    companion object {

        private val TAG = LeaderboardPeriodFragment::class.java.simpleName

        const val PERIOD_TYPE = "period_type"
    }
}
