/*
 * Preference keys for a started-session counter and a welcome-card dismissal flag.
 */
package app.brisaria.android.common.constants

object UserPrompts {
    const val KEY_PREF_COUNT_OF_STARTED_SESSIONS = "numberOfStartedSessions"
    const val KEY_PREF_HAS_WELCOME_CARD_BEEN_DISMISSED = "hasWelcomeCardBeenDismissed"
}
