package com.brisaria.sdk.logger

interface Logger {
    /**
     * Defines the Log [Severity] for filtering logs
     */
    enum class Severity {
        /**
         * Declared from least to most severe.
         */
        VERBOSE, DEBUG, INFORMATION, WARNING, ERROR, FAILURE
    }

    fun v(tag: String, message: String)

    fun d(tag: String, message: String)

    /**
     * Prints an info to the [message]
     */
    fun i(tag: String, message: String, e: Throwable? = null)

    /**
     * Prints an warning to the [message]
     */
    fun w(tag: String, message: String, e: Throwable? = null)

    /**
     * Prints an error to the [message]. This should be handled
     */
    fun e(tag: String, message: String, e: Throwable)

    /**
     * Prints an failure to the [message]. This shouldn't happen
     */
    fun f(tag: String, message: String, e: Throwable)

}
