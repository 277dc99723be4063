/*
 * Sets up logging only for debug apps: it adds an Android log logger once, removes any file
 * logger, and routes SDK logging into BrisariaLogger.
 */
package app.brisaria.android.common.logger

import app.brisaria.android.common.logger.loggers.AndroidLogLogger
import app.brisaria.android.common.logger.loggers.SdkToAppLogger
import com.brisaria.sdk.logger.Logger
import com.brisaria.sdk.logger.MAPSdkLogger

object BrisariaLoggerHelper {
    fun initLoggers(
        debugApp: Boolean,
    ) {
        // Non-debug apps register nothing and leave the SDK logger unchanged.
        if (!debugApp) return

        when {
            // Repeated calls keep the existing logger instead of replacing it.
            !BrisariaLogger.containsLogger("SYSTEM_OUT_LOGGER_TAG") -> {
                BrisariaLogger.addLogger(AndroidLogLogger(Logger.Severity.VERBOSE), "SYSTEM_OUT_LOGGER_TAG")
                BrisariaLogger.i("Brisaria logger added")
            }

            else ->
                BrisariaLogger.i("Brisaria logger present, skipping adding it again")
        }

        // Does nothing when no logger has this tag.
        BrisariaLogger.removeLogger("BRISARIA_FILE_LOGGER_TAG")

        MAPSdkLogger.setLogger(SdkToAppLogger(BrisariaLogger))
        MAPSdkLogger.i("BrisariaLogger", "Brisaria SDK logger initialized")
    }
}
