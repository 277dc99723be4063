/*
 * Wires the onboarding screen's finish callback to record onboarding as shown, then navigate back.
 */
package app.brisaria.android.presentation.onboarding

import androidx.compose.runtime.Composable

@Composable
fun OnboardingRoute(
    onNavigateBack: () -> Unit,
    onboardingViewModel: OnboardingViewModel
) {
    OnboardingScreen {
        onboardingViewModel.finishOnboarding()
        onNavigateBack()
    }
}
