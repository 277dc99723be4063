package app.brisaria.android.old.activity

import kotlinx.coroutines.flow.collectLatest

/**
 * A coroutine function with a collector for a request to present
 * the user's profile.
 */
internal suspend fun TabbedMainActivity.collectUserProfileRequestFlow() {
    // collectLatest drops an unfinished presentation once a newer request is emitted.
    viewModel.userProfileRequestFlow.collectLatest {
        presentUserProfileRequest(it)
    }
}
