/*
 * Logger that sends only the throwables of error and fatal calls to Crashlytics, ignoring tag and
 * message, and drops all lower levels.
 */
package app.brisaria.android.common.analytics

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.brisaria.sdk.logger.Logger

class CrashlyticsLogger(private val firebaseCrashlytics: FirebaseCrashlytics) : Logger {
  override fun v(tag: String, message: String) {}

  override fun d(tag: String, message: String) {}

  override fun i(tag: String, message: String, e: Throwable?) {}

  override fun w(tag: String, message: String, e: Throwable?) {}

  override fun e(tag: String, message: String, e: Throwable) {
    firebaseCrashlytics.recordException(e)
  }

  override fun f(tag: String, message: String, e: Throwable) {
    firebaseCrashlytics.recordException(e)
  }

  companion object {
    /**
     * Tag under which AnalyticsManager registers and removes this logger.
     */
    const val TAG = "BrisariaCrashlyticsLogger"
  }
}
