/*
 * Forwards log calls to one replaceable Logger and drops them while none is set, filling in a tag
 * when the caller gives none. The tag comes from a one-shot per-thread explicit tag if one is
 * present. Otherwise it is the class name of the first stack frame outside this object. Every
 * public method is synchronized on the object, so swapping the logger never interleaves with
 * forwarding.
 */
package com.brisaria.sdk.logger

import android.os.Build
import java.util.regex.Pattern

object MAPSdkLogger {
    /**
     * Tags longer than this are cut to their last 23 characters, but only on releases below API
     * level 26.
     */
    private const val MAX_TAG_LENGTH = 23

    private var redirectLogger: Logger? = null

    @Synchronized
    fun containsLogger(): Boolean {
        return redirectLogger != null
    }

    @Synchronized
    fun setLogger(logger: Logger) {
        this.redirectLogger = logger
    }

    @Synchronized
    fun removeLogger() {
        redirectLogger = null
    }

    @JvmStatic
    @Synchronized
    fun v(tag: String?, message: String) {
         redirectLogger?.v(tag ?: generateTag(), message)
    }

    @JvmStatic
    @Synchronized
    fun d(tag: String?, message: String) {
        redirectLogger?.d(tag ?: generateTag(), message)
    }

    @JvmStatic
    @Synchronized
    fun i(tag: String?, message: String, t: Throwable? = null) {
        redirectLogger?.i(tag ?: generateTag(), message, t)
    }

    /**
     * Each frame becomes its own debug line, class.method:lineNumber, after the message and a
     * header line. With a null tag, every line resolves its tag separately.
     */
    @JvmStatic
    @Synchronized
    fun d(tag: String?, message: String, stes: Array<StackTraceElement>) {
        d(tag, message)
        d(tag, "Stack trace:")
        stes.forEach {
            d(tag,"${it.className}.${it.methodName}:${it.lineNumber}")
        }
    }

    @JvmStatic
    @Synchronized
    fun w(tag: String?, message: String, t: Throwable? = null) {
        redirectLogger?.w(tag ?: generateTag(), message, t)
    }

    @JvmStatic
    @Synchronized
    fun e(tag: String?, message: String, e: Throwable) {
        redirectLogger?.e(tag ?: generateTag(), message, e)
    }

    @JvmStatic
    @Synchronized
    fun f(tag: String?, message: String, e: Throwable) {
        redirectLogger?.f(tag ?: generateTag(), message, e)
    }

    @JvmStatic
    @Synchronized
    fun v(message: String) {
        v(generateTag(), message)
    }

    @JvmStatic
    @Synchronized
    fun d(message: String) {
        d(generateTag(), message)
    }

    @JvmStatic
    @Synchronized
    fun i(message: String, t: Throwable? = null) {
        i(generateTag(), message, t)
    }

    @JvmStatic
    @Synchronized
    fun d(message: String, stes: Array<StackTraceElement>) {
        d(generateTag(), message, stes)
    }

    @JvmStatic
    @Synchronized
    fun w(message: String, t: Throwable? = null) {
        w(generateTag(), message, t)
    }

    @JvmStatic
    @Synchronized
    fun e(message: String, e: Throwable) {
        e(generateTag(), message, e)
    }

    @JvmStatic
    @Synchronized
    fun f(message: String, e: Throwable) {
        f(generateTag(), message, e)
    }

    @JvmStatic
    private val ignoredTags = hashSetOf(MAPSdkLogger::class.java.name)

    @JvmStatic
    private fun generateTag(): String {
        return generateTag(ignoredTags)
    }

    /**
     * Reading the explicit tag also clears it, so it covers only one call on this thread.
     * Otherwise the first frame whose class is not ignored is used, and first throws if every
     * frame is ignored.
     */
    @JvmStatic
    fun generateTag(ignoredTags: Set<String>): String {
        var tag = explicitTag.get()
        if (tag != null) {
            explicitTag.remove()
        }
        tag = tag ?: Throwable().stackTrace.first { !ignoredTags.contains(it.className) }.let(::createStackElementTag)
        return tag
    }

    @JvmStatic
    private val explicitTag = ThreadLocal<String>()

    /**
     * Matches the trailing numeric suffixes of anonymous classes, for example the $1$2 in Foo$1$2.
     */
    @JvmStatic
    private val ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$")

    /**
     * For a.b.Outer$Inner$1, the numeric suffix is removed, giving a.b.Outer$Inner, and then only
     * the part after the last dot, Outer$Inner, is kept.
     */
    private fun createStackElementTag(element: StackTraceElement): String {
        var tag = element.className
        val m = ANONYMOUS_CLASS.matcher(tag)
        if (m.find()) {
            tag = m.replaceAll("")
        }

        val lastDot = tag.lastIndexOf('.')
        if (lastDot != -1 && lastDot < tag.length - 1) {
            tag = tag.substring(lastDot + 1)
        }
        if (tag.length > MAX_TAG_LENGTH && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            tag = tag.substring(tag.length - MAX_TAG_LENGTH)
        }
        return tag
    }
}
