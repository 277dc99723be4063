package app.brisaria.android.common.logger.loggers

import app.brisaria.android.common.logger.BrisariaLogger

import com.brisaria.sdk.logger.Logger

/**
 * Adapts the SDK Logger interface onto BrisariaLogger. Each severity goes to the same-named call,
 * with the throwable passed through unchanged.
 */
class SdkToAppLogger(
    private val brisariaLogger: BrisariaLogger,
) : Logger {
    override fun v(tag: String, message: String) {
        BrisariaLogger.v(tag, message)
    }

    override fun d(tag: String, message: String) {
        BrisariaLogger.d(tag, message)
    }

    override fun i(tag: String, message: String, e: Throwable?) {
        BrisariaLogger.i(tag, message, e)
    }

    override fun w(tag: String, message: String, e: Throwable?) {
        BrisariaLogger.w(tag, message, e)
    }

    override fun e(tag: String, message: String, e: Throwable) {
        BrisariaLogger.e(tag, message, e)
    }

    override fun f(tag: String, message: String, e: Throwable) {
        BrisariaLogger.f(tag, message, e)
    }

}
