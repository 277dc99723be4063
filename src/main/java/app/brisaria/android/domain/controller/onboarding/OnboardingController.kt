/*
 * Decides whether onboarding should be shown and records that it was.
 */
package app.brisaria.android.domain.controller.onboarding

import app.brisaria.android.domain.controller.ParentController

interface OnboardingController : ParentController {
    fun showOnboarding(): Boolean
    fun onboardingShowed()
}
