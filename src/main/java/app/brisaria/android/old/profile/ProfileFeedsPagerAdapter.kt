/*
 * A pager adapter holding one HomeFragment, created with the adapter. getItem and getCount read
 * the same list, so the pager has exactly one page.
 */
package app.brisaria.android.old.profile

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import app.brisaria.android.old.feed.HomeFragment

class ProfileFeedsPagerAdapter(fm: FragmentManager) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
  private val fragments: ArrayList<Fragment> = arrayListOf(HomeFragment())

  override fun getItem(position: Int) = fragments[position]

  override fun getCount() = fragments.size
}
