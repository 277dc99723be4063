/*
 * Turns each analytics call into a JSON payload and hands it to EventSender. Every public log
 * method funnels into sendEvent, which copies the caller's properties, adds the app version, and
 * wraps them together with the event type. sendEvent then picks the EventSender overload according
 * to whether an explicit token was given; without one, EventSender uses the stored access token.
 * Sending is launched asynchronously, so these methods return before any network work happens.
 */
package app.brisaria.android.common.analytics

import app.brisaria.android.common.android.view.brisariaAppVersion
import app.brisaria.android.common.logger.BrisariaLogger
import app.brisaria.android.domain.model.map.MapStyle
import com.google.gson.JsonObject

/**
 * Analytics
 * The analytics class allows to send analytics events via an authenticated call
 * through [EventSender]
 */
class AnalyticsImpl : IAnalytics {

    /**
     * Read once, on the first event sent, and reused for every later event.
     */
    private val appVersion : String by lazy {
        brisariaAppVersion
    }

    init {
        BrisariaLogger.i(TAG, "Brisaria analytics initialized")
    }

    override fun logAppOpen() {
        sendEvent(Event.BROWSING_APP_OPENED.type, emptyMap())
    }

    override fun logAppClosed() {
        sendEvent(Event.BROWSING_APP_CLOSED.type, emptyMap())
    }

    /**
     * Passes the given token so the event is sent with it rather than with the stored access token
     * EventSender would otherwise read.
     */
    override fun logAccountCreated(authToken: String) {
        sendEvent(Event.ACCOUNT_CREATED.type, emptyMap(), authToken)
    }

    override fun logMapClicked() {
        sendEvent(Event.MAP_CLICKED.type)
    }

    override fun logMapNavigated() {
        sendEvent(Event.MAP_NAVIGATED.type)
    }

    override fun logMapSearched() {
        sendEvent(Event.MAP_SEARCHED.type)
    }

    override fun logViewBrowsed(viewName: ViewName) {
        sendEvent(Event.BROWSING_VIEW.type, mapOf(Pair(view, viewName.viewName)))
    }

    override fun logUserInteraction(userInteraction: UserInteraction, prop: Map<String, String>) {
        // Copying into a new map leaves the caller's map untouched; a caller-supplied "action" key
        // is overwritten by the interaction's action.
        val propsWithAction = HashMap(prop)
        propsWithAction[action] = userInteraction.action
        sendEvent(Event.BROWSING_INTERACTED.type, propsWithAction)
    }

    override fun logMapStyle(mapStyle: MapStyle) {
        sendEvent(
            Event.BROWSING_INTERACTED.type,
            mapOf(
                Pair(action, UserInteraction.CHANGED_BASEMAP.action),
                Pair(IAnalytics.basemap, mapStyle.name)
            )
        )
    }

    override fun logCaptureEvent(event: Event, prop: Map<String, String>) {
        sendEvent(event.type, prop)
    }

    override fun logUploadEvent(event: Event, prop: Map<String, String>) {
        sendEvent(event.type, prop)
    }

    /**
     * Copies each entry as a string property; an empty map gives an empty object "{}".
     */
    private fun getPropertiesPayload(prop: Map<String, String>): JsonObject {
        val propertiesVal = JsonObject()
        for (property in prop.keys) {
            propertiesVal.addProperty(property, prop[property])
        }
        return propertiesVal
    }

    /**
     * For logViewBrowsed(MAP_OVERVIEW), the payload is {"action_type": <event type>, "properties":
     * "{\"view\":\"map_overview\",\"version\":<appVersion>}"}, with key order inside properties
     * not fixed because a HashMap is used.
     */
    private fun sendEvent(
        actionType: String, prop: Map<String, String> = HashMap(),
        authToken: String? = null
    ) {
        BrisariaLogger.v(TAG, "Event $actionType")

        //Important Add version value
        val versionedProperties = HashMap(prop)
        // Added after copying, so any "version" key supplied by a caller is replaced by the app
        // version.
        versionedProperties[version] = appVersion

        //Important: reformat as json {"action_type" : actionType, "properties" : JSON object of properties}
        val payload = JsonObject()
        payload.addProperty(action_type, actionType)
        // The properties object is serialized to text and stored as a string value, not as a
        // nested JSON object.
        payload.addProperty(properties, getPropertiesPayload(versionedProperties).toString())

        if (authToken == null) {
            EventSender.sendEvent(payload)
        } else {
            EventSender.sendEvent(payload, authToken)
        }
    }

    companion object {
        private const val version = "version"
        private const val action = "action"
        private const val view = "view"

        private const val action_type = "action_type"
        private const val properties = "properties"

        private val TAG = AnalyticsImpl::class.java.simpleName
    }
}
