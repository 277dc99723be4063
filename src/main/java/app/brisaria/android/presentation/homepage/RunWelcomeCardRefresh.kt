package app.brisaria.android.presentation.homepage

import androidx.lifecycle.viewModelScope

/**
 * Suspends until the capture controller has reloaded; callers choose the dispatcher.
 */
internal suspend fun HomepageViewModel.runWelcomeCardRefresh() {
    InitWelcomeCardReloadAction(this)(viewModelScope)

}
