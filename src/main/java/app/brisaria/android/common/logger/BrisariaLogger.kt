/*
 * Fans each log call out to every Logger registered in a tag-keyed map and publishes the
 * registered tags through a state flow whenever one is added or removed. Every public method is
 * synchronized on the object, so registration and dispatch never interleave. Untagged calls, and
 * tagged calls given a null tag, get their tag from MAPSdkLogger.generateTag. The stack-trace form
 * of d sends the message, a header and then one line per frame, each through the plain tagged d.
 */
package app.brisaria.android.common.logger

import com.brisaria.sdk.logger.Logger
import com.brisaria.sdk.logger.MAPSdkLogger
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * BrisariaLogger is a logging facade.
 *
 * It supports dynamic and arbitrary loggers.
 *
 * Similar logger methods are grouped:
 * - Logging methods with tags and message (e.g. BrisariaLogger.v())
 * - Logging methods without tags (e.g. BrisariaLogger.v())
 * - Logging methods for stacktrace e (eg BrisariaLogger.d())
 */
object BrisariaLogger {

    /**
     * Keyed by registration tag; adding under a tag already present replaces that logger.
     */
    private val loggers: MutableMap<String, Logger> = HashMap()

    /**
     * Set to the map's key set after every add and remove, so it follows registrations.
     */
    private val _loggersSet = MutableStateFlow(emptySet<String>())

    /**
     * Passed to generateTag on every call that needs a generated tag.
     */
    private val ignoredTags: Set<String> =
        hashSetOf(BrisariaLogger::class.java.name, MAPSdkLogger::class.java.name)

    @Synchronized
    fun containsLogger(tag: String): Boolean = loggers.containsKey(tag)

    @Synchronized
    fun addLogger(logger: Logger, tag: String) {
        loggers[tag] = logger
        _loggersSet.value = loggers.keys
    }

    @Synchronized
    fun removeLogger(tag: String) {
        loggers.remove(tag)
        _loggersSet.value = loggers.keys
    }

    // verbose
    @Synchronized
    @JvmStatic
    fun v(tag: String?, message: String) {
        // A null tag is filled in with a generated one, which is worked out again for each
        // registered logger.
        for ((_, logger) in loggers) logger.v(tag ?: generateTag(), message)
    }

    // debug
    @Synchronized
    @JvmStatic
    fun d(tag: String?, message: String) {
        for ((_, logger) in loggers) logger.d(tag ?: generateTag(), message)
    }

    // info
    @Synchronized
    @JvmStatic
    fun i(tag: String?, message: String, t: Throwable? = null) {
        for ((_, logger) in loggers) logger.i(tag ?: generateTag(), message, t)
    }

    // debug with stack trace
    @Synchronized
    @JvmStatic
    fun d(tag: String?, message: String, stes: Array<StackTraceElement>) {
        // With no loggers registered this call and the frame lines produce no output, but the
        // frames are still formatted.
        d(tag, message)
        d(tag, "Stack trace:")
        // Each frame becomes "class.method:line", for example "Foo.bar:42".
        stes.forEach { d(tag, "${it.className}.${it.methodName}:${it.lineNumber}") }
    }

    // warning
    @Synchronized
    @JvmStatic
    fun w(tag: String?, message: String, t: Throwable? = null) {
        for ((_, logger) in loggers) logger.w(tag ?: generateTag(), message, t)
    }

    // error
    @Synchronized
    @JvmStatic
    fun e(tag: String?, message: String, e: Throwable) {
        for ((_, logger) in loggers) logger.e(tag ?: generateTag(), message, e)
    }

    // failure
    @Synchronized
    @JvmStatic
    fun f(tag: String?, message: String, e: Throwable) {
        for ((_, logger) in loggers) logger.f(tag ?: generateTag(), message, e)
    }

    // without tag
    // verbose
    @Synchronized
    @JvmStatic
    fun v(message: String) {
        // The generated tag is a non-null String, so this resolves to the tagged overload rather
        // than calling itself.
        v(generateTag(), message)
    }

    // debug
    @Synchronized
    @JvmStatic
    fun d(message: String) {
        d(generateTag(), message)
    }

    // info
    @Synchronized
    @JvmStatic
    fun i(message: String, t: Throwable? = null) {
        i(generateTag(), message, t)
    }

    // debug
    @Synchronized
    @JvmStatic
    fun d(message: String, stes: Array<StackTraceElement>) {
        d(generateTag(), message, stes)
    }

    // warning
    @Synchronized
    @JvmStatic
    fun w(message: String, t: Throwable? = null) {
        w(generateTag(), message, t)
    }

    // error
    @Synchronized
    @JvmStatic
    fun e(message: String, e: Throwable) {
        e(generateTag(), message, e)
    }

    // failure
    @Synchronized
    @JvmStatic
    fun f(message: String, e: Throwable) {
        f(generateTag(), message, e)
    }

    @JvmStatic
    private fun generateTag(): String =
        MAPSdkLogger.generateTag(ignoredTags)
}
