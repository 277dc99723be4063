/*
 * Supplies one LeaderboardPeriodFragment per leaderboard period to a ViewPager2. A page position
 * becomes a period through toPeriod, and the period is passed to the new fragment in its arguments
 * bundle.
 */
package app.brisaria.android.presentation.leaderboard.period

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import app.brisaria.android.domain.model.leaderboard.Period

class PeriodsHolderAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

    /**
     * The page count comes from Period.values(), but toPeriod accepts only positions 0 to 2, so
     * the two must stay in step: a fourth period would ask for position 3, which throws
     * IllegalArgumentException.
     */
    private val count = Period.values().size

    override fun getItemCount(): Int = count

    override fun createFragment(position: Int): Fragment= createFragment(position.toPeriod())

    private fun createFragment(period: Period): LeaderboardPeriodFragment {
        val args = Bundle()
        // The period is stored under the "period_type" key, and a reader must use the same string.
        args.putSerializable("period_type", period)
        val fragment = LeaderboardPeriodFragment()
        fragment.arguments = args
        return fragment
    }

    companion object {

        /**
         * Sets page order as week, month, then all time; for example, 1 gives MONTH.
         */
        fun Int.toPeriod(): Period = when (this) {
            0 -> Period.WEEK
            1 -> Period.MONTH
            2 -> Period.ALL_TIME
            else -> throw IllegalArgumentException("Unknown position $this in leaderboard")
        }
    }
}
