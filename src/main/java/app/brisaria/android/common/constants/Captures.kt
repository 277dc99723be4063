/*
 * Capture constants: a page size of 200, and an expiry of 60·60·24·7·2 = 1,209,600 seconds.
 */
package app.brisaria.android.common.constants

object Captures {
    const val PAGE_SIZE = 200

    /**
     * 2 weeks, in seconds
     */
    const val PRE_PROCESSING_SEQUENCE_EXPIRY_TIME = 60 * 60 * 24 * 7 * 2
}
