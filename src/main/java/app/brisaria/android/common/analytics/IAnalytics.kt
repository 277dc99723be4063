/*
 * Declares the event-logging contract and the shared property keys callers use when building prop
 * maps. AnalyticsImpl sends each call to the server, while EmptyAnalyticsImpl discards it. Keys
 * here name properties only; their values come from the caller.
 */
package app.brisaria.android.common.analytics

import app.brisaria.android.domain.model.map.MapStyle

/**
 * [IAnalytics] The analytics all events keys used to logs events
 */
interface IAnalytics {
    fun logAppOpen()

    fun logAppClosed()

    /**
     * AnalyticsImpl sends this event with the given token instead of the stored one.
     */
    fun logAccountCreated(authToken: String)

    fun logMapClicked()

    fun logMapNavigated()

    fun logMapSearched()

    fun logViewBrowsed(viewName: ViewName)

    /**
     * AnalyticsImpl adds an "action" entry to prop, replacing one already present.
     */
    fun logUserInteraction(userInteraction: UserInteraction, prop: Map<String, String>)

    fun logMapStyle(mapStyle: MapStyle)

    fun logCaptureEvent(event: Event, prop: Map<String, String>)

    fun logUploadEvent(event: Event, prop: Map<String, String>)

    /**
     * basemap is used by AnalyticsImpl.logMapStyle; the rest are for callers.
     */
    companion object {
        //Common -----------------------------------------------------------------------------------
        const val trigger = "trigger"
        const val time = "time"
        const val interval = "interval"
        const val size = "size"

        //Local ------------------------------------------------------------------------------------
        const val images = "images"
        const val errors = "errors"
        const val average_speed = "average_speed"

        //Upload -----------------------------------------------------------------------------------
        const val sequences = "sequences"
        const val mode = "mode"
        const val internet = "internet"
        const val own = "own"

        //Map --------------------------------------------------------------------------------------
        const val basemap = "basemap"

        //Movement ---------------------------------------------------------------------------------
        const val speed = "speed"
        const val rate = "rate"
    }
}
