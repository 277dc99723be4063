/*
 * Keeps the onboarding flag in the default SharedPreferences. showOnboarding returns true until
 * onboardingShowed stores true under the key.
 */
package app.brisaria.android.domain.controller.onboarding

import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import app.brisaria.android.presentation.BrisariaApplication

class OnboardingControllerImpl : OnboardingController {

    private var onboardingShowedDefaultValue = false

    private val prefs: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(BrisariaApplication.appContext)

    /**
     * The lock covers only this instance, and apply writes to disk in the background.
     */
    @Synchronized
    override fun showOnboarding(): Boolean {
        return !prefs.getBoolean(
            "pref_mly_onboarding_showed", onboardingShowedDefaultValue
        )
    }

    @Synchronized
    override fun onboardingShowed() {
        prefs.edit().putBoolean("pref_mly_onboarding_showed", true).apply()
    }
}
