/*
 * Shows the profile of one user named by arguments built with createBundle. onCreateView reads the
 * name and key back, and onViewCreated watches the cached profiles map for that key. Each emission
 * that holds the key refreshes the inherited fields and calls setupViews, which swaps in a fresh
 * ProfileFragment for that user.
 */
package app.brisaria.android.old.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import app.brisaria.android.domain.controller.profile.ProfileControllerImpl
import com.brisaria.app.R
import kotlinx.coroutines.flow.collectLatest

class BrisariaUserProfileFragment : UserProfileFragment() {

    companion object {
        private const val USER_NAME = "userName"
        private const val USER_KEY = "userKey"

        /**
         * Either value may be null; putString stores the null, and the matching getString in
         * onCreateView then returns null.
         */
        @JvmStatic
        fun createBundle(userName: String?, userKey: String?): Bundle {
            return Bundle().apply {
                putString(USER_NAME, userName)
                putString(USER_KEY, userKey)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Set before the view exists, so onViewCreated can look up profiles by userKey.
        userName = arguments?.getString(USER_NAME)
        userKey = arguments?.getString(USER_KEY)
        return inflater.inflate(R.layout.brisaria_profile_fragment, container, false)
    }

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)
        // Collection pauses while the view lifecycle is below STARTED and stops when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            // collectLatest cancels handling of an older map when a newer one arrives; a map with
            // no entry for userKey is skipped and leaves the screen as it was.
            ProfileControllerImpl.cachedProfilesFlow.collectLatest { profiles ->
                profiles[userKey]?.let {
                    userName = it.name
                    // userKey now comes from the profile itself, and later emissions are looked up
                    // by this value.
                    userKey = it.key
                    profile = it
                    setupViews()
                }
            }
        }
    }

    override fun setupViews() {
        // A new child is built on every call, so each matching emission replaces the previous
        // ProfileFragment in uploads_fragment_layout.
        val profileFragment = ProfileFragment()
        profileFragment.userKey = userKey
        profileFragment.username = userName
        // This uses the child fragment manager, so the added fragment's lifecycle follows this
        // fragment rather than the activity.
        childFragmentManager.beginTransaction()
                .replace(R.id.uploads_fragment_layout, profileFragment, null)
                .commit()
    }

    override fun openLeaderboard() {
        // nothing to do here
    }
}
