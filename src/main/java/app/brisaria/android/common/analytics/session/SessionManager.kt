package app.brisaria.android.common.analytics.session

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * SessionManager handles basic caching methods to generate session keys
 *
 */
class SessionManager(context: Context) {

    /**
     * Application context avoids holding a reference to an Activity passed in as context.
     */
    private val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)

    fun getSessionId(): Long = sharedPreferences.getLong(LAST_ACTIVITY_SESSION_KEY, UNDEFINED_SESSION_STATE)

    init {
        onAppOpened()
    }

    @Synchronized
    fun onAppOpened() {
        val now = System.currentTimeMillis()
        // With no stored timestamp this defaults to now; a missing session key still starts a
        // session below.
        val lastActivity = sharedPreferences.getLong(LAST_ACTIVITY_TIMESTAMP_KEY, now)

        // A new session starts after more than 30 minutes (1,800,000 ms) since the last close, or
        // when none has been stored yet.
        if (System.currentTimeMillis() - lastActivity > SESSION_LENGTH_MILLIS ||
                getSessionId() == UNDEFINED_SESSION_STATE) {
            sharedPreferences.edit()
                    .putLong(LAST_ACTIVITY_TIMESTAMP_KEY, now)
                    .putLong(LAST_ACTIVITY_SESSION_KEY, now)
                    .apply()
        }
    }

    @Synchronized
    fun onAppClosed() {
        // Updates only the timestamp and keeps the current session key.
        sharedPreferences.edit().putLong(LAST_ACTIVITY_TIMESTAMP_KEY, System.currentTimeMillis()).apply()
    }

    companion object {
        private const val LAST_ACTIVITY_TIMESTAMP_KEY = "mly_analytics_last_activity_timestamp"
        private const val LAST_ACTIVITY_SESSION_KEY = "mly_analytics_session_key"
        private const val SESSION_LENGTH_MILLIS = 1000 * 60 * 30
        private const val UNDEFINED_SESSION_STATE: Long = -1
    }
}
