/*
 * Forwards SDK log calls to Android's Log class and drops any call whose severity falls below the
 * level fixed at construction. Each public method only tags its call with a severity and hands it
 * to the private log method, which does the filtering and picks the matching Log call.
 */
package app.brisaria.android.common.logger.loggers

import android.util.Log

import com.brisaria.sdk.logger.Logger

class AndroidLogLogger(
    private val minSeverity: Logger.Severity = Logger.Severity.VERBOSE,
) : Logger {
    override fun v(tag: String, message: String) {
        log(Logger.Severity.VERBOSE, tag, message)
    }

    override fun d(tag: String, message: String) {
        log(Logger.Severity.DEBUG, tag, message)
    }

    override fun i(tag: String, message: String, e: Throwable?) {
        log(Logger.Severity.INFORMATION, tag, message, e)
    }

    override fun w(tag: String, message: String, e: Throwable?) {
        log(Logger.Severity.WARNING, tag, message, e)
    }

    override fun e(tag: String, message: String, e: Throwable) {
        log(Logger.Severity.ERROR, tag, message, e)
    }

    override fun f(tag: String, message: String, e: Throwable) {
        log(Logger.Severity.FAILURE, tag, message, e)
    }


    private fun log(
        severity: Logger.Severity,
        tag: String,
        message: String,
        t: Throwable? = null,
    ) {
        // The filter depends on how Logger.Severity orders its values. With the VERBOSE default,
        // nothing is dropped. With minSeverity WARNING, VERBOSE, DEBUG and INFORMATION calls
        // return here.
        if (severity < minSeverity) {
            return
        }
        when (severity) {
            Logger.Severity.VERBOSE -> Log.v(tag, message)
            Logger.Severity.DEBUG -> Log.d(tag, message)
            Logger.Severity.INFORMATION -> Log.i(tag, message, t)
            Logger.Severity.WARNING -> Log.w(tag, message, t)
            Logger.Severity.ERROR -> Log.e(tag, message, t)
            // FAILURE maps to Log.wtf. VERBOSE and DEBUG never carry a throwable because their
            // public methods take none.
            Logger.Severity.FAILURE -> Log.wtf(tag, message, t)
        }
    }
}
