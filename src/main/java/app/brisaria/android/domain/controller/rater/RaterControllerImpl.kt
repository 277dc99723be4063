package app.brisaria.android.domain.controller.rater

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.domain.controller.profile.ProfileController

/**
 * Controller to decide if show app rate or not. Criteria to show:
 *  1. Sequences amount > 3;
 *  2. Never clicked Rate Us button;
 *  3. If never clicked Not now button - allowed to show;
 *  4. If clicked Not now once - allowed to show again in 2 months after the last click;
 *  4.1 If developer option is enabled - initial delays are changed from 2 month and 2 month * 3 to 2 minutes and 2 minutes * 3 respectively
 *  5. If clicked Not now twice or more - allowed to show again in 6 months after the last click.
 */
class RaterControllerImpl(
    private val profileController: ProfileController,
    context: Context
) : RaterController {

    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
    /**
     * Read once at construction, so toggling this preference only takes effect for a new instance.
     */
    private val shortDelay: Boolean = prefs.getBoolean("pref_short_app_rater_delay", false)
    /**
     * Long delay is 60 days (86,400,000 ms × 60). Short delay is 2 minutes.
     */
    private val firstReminderDelayMls = if (shortDelay) 120_000L else 5_184_000_000L
    /**
     * Three times the first delay: 180 days, or 6 minutes with the short delay.
     */
    private val secondReminderDelayMls = firstReminderDelayMls * 3

    private val rateUsClickedAmount: Int
        get() = prefs.getInt(RATE_US_CLICKS_AMOUNT_KEY, 0)

    private val notNowClickedAmount: Int
        get() = prefs.getInt(NOT_NOW_CLICKS_AMOUNT_KEY, 0)

    /**
     * Stays 0 until Not now is clicked, and is only consulted once the count is at least 1.
     */
    private val notNowLastClickTime: Long
        get() = prefs.getLong(NOT_NOW_CLICKED_TIME_KEY, 0)

    /**
     * Uses the profile's current value. A missing profile counts as zero sequences, which hides
     * the dialog.
     */
    private val sequencesAmount: Int
        get() = profileController.profileFlow.value?.sequences ?: 0

    override val allowedToShowDialog: Boolean
        get() {
            val allowed = when {
                // More than 3 sequences are needed; exactly 3 still hides the dialog.
                sequencesAmount <= MIN_SEQUENCES_AMOUNT -> false
                rateUsClickedAmount >= 1 -> false
                // Hidden while inside the waiting window. After one Not now the window is the
                // first delay, after more it is the second. Example: last click 61 days ago shows
                // the dialog after one click, but hides it after two clicks until 180 days pass.
                notNowClickedAmount >= 1 && (notNowClickedAmount != 1 || (System.currentTimeMillis() - notNowLastClickTime) <= firstReminderDelayMls) && (System.currentTimeMillis() - notNowLastClickTime) <= secondReminderDelayMls -> false
                else -> true
            }

            BrisariaLogger.d(TAG, "Show rate dialog $allowed")
            BrisariaLogger.v(TAG, "Sequences $sequencesAmount, rate clicked $rateUsClickedAmount")
            BrisariaLogger.v(TAG, "Not now clicked $notNowClickedAmount, last click $notNowLastClickTime")

            return allowed
        }

    /**
     * Each click restarts the window from now. The count is read and written back as count + 1.
     */
    override fun notNowClicked() {
        prefs.edit().putLong(NOT_NOW_CLICKED_TIME_KEY, System.currentTimeMillis())
            .putInt(NOT_NOW_CLICKS_AMOUNT_KEY, notNowClickedAmount + 1)
            .apply()
    }

    override fun rateUsClicked() {
        prefs.edit().putLong(RATE_US_CLICKED_TIME_KEY, System.currentTimeMillis())
            .putInt(RATE_US_CLICKS_AMOUNT_KEY, rateUsClickedAmount + 1)
            .apply()
    }

    companion object {
        private val TAG = RaterControllerImpl::class.java.simpleName

        private const val MIN_SEQUENCES_AMOUNT = 3

        private const val RATE_US_CLICKED_TIME_KEY = "mly_rate_us_clicked_time_key"
        private const val RATE_US_CLICKS_AMOUNT_KEY = "mly_rate_us_clicks_amount_key"

        private const val NOT_NOW_CLICKED_TIME_KEY = "mly_not_now_clicked_time_key"
        private const val NOT_NOW_CLICKS_AMOUNT_KEY = "mly_not_now_clicks_amount_key"
    }
}
