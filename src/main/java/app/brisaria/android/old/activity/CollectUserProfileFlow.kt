package app.brisaria.android.old.activity

import kotlinx.coroutines.flow.collectLatest

/**
 * A coroutine function with a collector for the user's profile.
 */
internal suspend fun TabbedMainActivity.collectUserProfileFlow() {
    viewModel.userProfileFlow.collectLatest {
        // A null profile or null avatar URL leaves the header unchanged.
        it?.avatarURL?.apply { drawerHandler.setHeader(this) }
    }
}
