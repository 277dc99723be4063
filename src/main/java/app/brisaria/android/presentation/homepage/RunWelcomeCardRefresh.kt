package app.brisaria.android.presentation.homepage

/**
 * Suspends until refreshWelcomeCardItems returns; callers choose the dispatcher.
 */
internal suspend fun HomepageViewModel.runWelcomeCardRefresh() {
    refreshWelcomeCardItems()

}
