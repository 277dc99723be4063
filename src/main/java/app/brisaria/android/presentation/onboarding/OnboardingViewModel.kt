/*
 * Backs the onboarding screen: building it logs a tutorial-begin analytics event, and
 * finishOnboarding tells an onboarding controller that onboarding was shown.
 */
package app.brisaria.android.presentation.onboarding

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import app.brisaria.android.common.analytics.AnalyticsManager
import app.brisaria.android.domain.controller.onboarding.OnboardingController
import app.brisaria.android.domain.controller.onboarding.OnboardingControllerImpl

class OnboardingViewModel(
    application: Application
) : AndroidViewModel(application) {
    private val onboardingController: OnboardingController = OnboardingControllerImpl()

    init {
        // Runs once per view model instance, so recomposition does not repeat the event.
        AnalyticsManager.analytics.logTutorialBegin()
    }

    fun finishOnboarding() {
        onboardingController.onboardingShowed()
    }
}
