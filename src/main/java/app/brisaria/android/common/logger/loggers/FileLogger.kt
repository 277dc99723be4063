/*
 * Appends SDK log calls as text lines to a trace file and drops any call below the minimum
 * severity. The constructor makes sure the directory and file exist. Each logging call then opens
 * the file in append mode, writes one formatted entry and closes it again. No writer is held
 * between calls.
 */
package app.brisaria.android.common.logger.loggers

import android.util.Log

import com.brisaria.sdk.logger.Logger

import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FileLogger(
    private val minSeverity: Logger.Severity = Logger.Severity.VERBOSE,
    path: File,
    private val traceFile: File,
) : Logger {
    /**
     * Formats local time to the second. Locale.US keeps the digits and separators the same on
     * every device locale.
     */
    private val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    /**
     * This creates path, which is separate from traceFile and need not be its parent. A failure
     * here is only reported to Android's Log, and construction still completes.
     */
    init {
        try {
            if (!path.exists()) {
                path.mkdirs()
            }
            if (!traceFile.exists()) {
                traceFile.createNewFile()
            }
        } catch (e: IOException) {
            Log.e(FileLogger::class.java.name, "can't create a trace file", e)
        }
    }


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
        if (severity < minSeverity) return
        try {
            // The true argument opens the file in append mode, so earlier entries are kept. The
            // file is opened and closed on every call.
            val writer = PrintWriter(FileWriter(traceFile, true))
            // Each entry is time, letter/tag, message and stack trace, separated by spaces. For
            // example, w("Net", "timeout", null) writes "<time> W/Net timeout " with a trailing
            // space, because the stack trace text is empty. With a throwable, the multi-line stack
            // trace follows on the same entry.
            writer.printf(
                "%s %s/%s %s %s\n", dateFormatter.format(Date()), when (severity) {
                    Logger.Severity.VERBOSE -> "V"
                    Logger.Severity.DEBUG -> "D"
                    Logger.Severity.INFORMATION -> "I"
                    Logger.Severity.WARNING -> "W"
                    Logger.Severity.ERROR -> "E"
                    Logger.Severity.FAILURE -> "F"
                }, tag, message, LoggerUtils.getFromThrowable(t)
            )
            writer.close()
        } catch (e: IOException) {
        }
    }

}
