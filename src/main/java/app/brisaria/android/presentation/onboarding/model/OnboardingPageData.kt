/*
 * One onboarding page as Android resource ids for title, description and image.
 */
package app.brisaria.android.presentation.onboarding.model

data class OnboardingPageData(
    val title: Int,
    val description: Int,
    val drawable: Int
)
