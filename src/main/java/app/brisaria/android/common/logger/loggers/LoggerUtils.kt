/*
 * Turns a throwable's printed stack trace into a string, giving an empty string for null.
 */
package app.brisaria.android.common.logger.loggers

import java.io.PrintWriter
import java.io.StringWriter

object LoggerUtils {
    fun getFromThrowable(t: Throwable?): String {
        if (t == null) return ""
        val sw = StringWriter(256)
        val pw = PrintWriter(sw, false)
        t.printStackTrace(pw)
        pw.flush()
        return sw.toString()
    }
}
