/*
 * Implements IAnalytics with every log method doing nothing, so code can hold an IAnalytics and
 * call it unconditionally whether or not events should leave the device. The only side effect is
 * the log line written when an instance is created; no payload is built and EventSender is never
 * reached.
 */
package app.brisaria.android.common.analytics

import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.domain.model.map.MapStyle

/**
 * Analytics
 * Analytics implementation that sends no events.
 */
class EmptyAnalyticsImpl : IAnalytics {
    init {
        BrisariaLogger.i(TAG, "Empty analytics initialized")
    }

    override fun logAppOpen() {
        // Do nothing
    }

    override fun logAppClosed() {
        // Do nothing
    }

    override fun logAccountCreated(authToken: String) {
        // Do nothing
    }

    override fun logMapClicked() {
        // Do nothing
    }

    override fun logMapNavigated() {
        // Do nothing
    }

    override fun logMapSearched() {
        // Do nothing
    }

    override fun logViewBrowsed(viewName: ViewName) {
        // Do nothing
    }

    override fun logUserInteraction(userInteraction: UserInteraction, prop: Map<String, String>) {
        // Do nothing
    }

    override fun logMapStyle(mapStyle: MapStyle) {
    }

    override fun logCaptureEvent(event: Event, prop: Map<String, String>) {
    }

    override fun logUploadEvent(event: Event, prop: Map<String, String>) {
    }

    companion object {
        /**
         * canonicalName includes the package, unlike the simpleName tag used by AnalyticsImpl.
         */
        private val TAG = EmptyAnalyticsImpl::class.java.canonicalName
    }
}
