/*
 * Keeps two user prompt values, a welcome-card dismissed flag and a started-session count, in
 * SharedPreferences, and mirrors each in a StateFlow seeded from the stored value at construction.
 * Each mutator writes to prefs with apply() and then sets the flow through asMutable(), so
 * observers see the new value at once while the disk write finishes in the background.
 */
package app.brisaria.android.domain.controller

import android.content.SharedPreferences

import app.brisaria.android.common.java.asMutable

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class UserPromptsControllerImpl(
    val prefs: SharedPreferences,
) : UserPromptsController {
    override val hasWelcomeCardBeenDismissed: StateFlow<Boolean> =
        MutableStateFlow(prefs.getBoolean(HAS_WELCOME_CARD_BEEN_DISMISSED_KEY, false))

    override val numberOfStartedSessions: StateFlow<Int> =
        MutableStateFlow(prefs.getInt(NUMBER_OF_STARTED_SESSIONS_KEY, 0))

    override fun dismissWelcomeCard() {
        prefs
            .edit()
            .putBoolean(HAS_WELCOME_CARD_BEEN_DISMISSED_KEY, true)
            .apply()

        hasWelcomeCardBeenDismissed.asMutable().value = true
    }

    override fun incrementNumberOfStartedSessions() {
        // The count is re-read from prefs rather than from the flow, so if prefs hold 4, both the
        // stored and the emitted value become 5.
        val currentValue = prefs.getInt(NUMBER_OF_STARTED_SESSIONS_KEY, 0) + 1

        prefs
            .edit()
            .putInt(NUMBER_OF_STARTED_SESSIONS_KEY, currentValue)
            .apply()

        numberOfStartedSessions.asMutable().value = currentValue
    }

    companion object {
        private const val HAS_WELCOME_CARD_BEEN_DISMISSED_KEY = "hasWelcomeCardBeenDismissed"
        private const val NUMBER_OF_STARTED_SESSIONS_KEY = "numberOfStartedSessions"
    }
}
