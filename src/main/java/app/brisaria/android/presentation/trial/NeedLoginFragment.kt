/*
 * Shows the screen that asks the user to log in. The login button resets the user state inside a
 * coroutine, and the activity's leaderboard button in the app bar navigates to the leaderboard.
 * That button belongs to the activity, so its listener is set on view creation and on each resume,
 * and cleared on pause.
 */
package app.brisaria.android.presentation.trial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController

import app.brisaria.android.domain.controller.userstate.UserStateControllerImpl
import app.brisaria.android.old.activity.BaseFragment

import com.brisaria.app.R

import kotlinx.coroutines.launch

/**
 * @see res/layout/need_login.xml
 */
class NeedLoginFragment : BaseFragment() {

    /**
     * Holds the button whose listener onPause clears; onViewCreated assigns it before any pause.
     */
    private lateinit var leaderboardView: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.need_login, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.login_button).setOnClickListener {
            // The coroutine is tied to this fragment's lifecycle.
            lifecycleScope.launch {
                UserStateControllerImpl.resetToLogin()
            }
        }
        val leaderboardView = mainActivity.findViewById<View>(R.id.app_bar_leaderboard)
        leaderboardView.setOnClickListener { openLeaderboard() }
        this.leaderboardView = leaderboardView
    }

    /**
     * Registers the listener again after a pause, because onPause removed it and onViewCreated
     * does not run again.
     */
    override fun onResume() {
        super.onResume()
        val leaderboardView = mainActivity.findViewById<View>(R.id.app_bar_leaderboard)
        leaderboardView.setOnClickListener { openLeaderboard() }
        this.leaderboardView = leaderboardView
    }

    private fun openLeaderboard() {
        findNavController().navigate(R.id.action_need_login_fragment_to_leaderboard_fragment)
    }

    override fun onPause() {
        super.onPause()
        // Stops taps on the shared button from reaching this fragment's navigation while it is not
        // in front.
        leaderboardView.setOnClickListener(null)
    }
}
