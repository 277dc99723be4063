package app.brisaria.android.old.activity

import kotlinx.coroutines.flow.collectLatest

/**
 * A coroutine function with a collector for the user to indicate if
 * the app is logged in.
 */
internal suspend fun TabbedMainActivity.collectUserFlow() {
    // collectLatest cancels an unfinished presentLoginState when a newer user value arrives.
    viewModel.userFlow.collectLatest {
        presentLoginState(it)
    }
}
