/*
 * Track payload that adds event and properties after the base keys.
 */
package payloads

class TrackPayload(
    date: java.util.Date?,
    context: Map<String, Any?>?,
    integrations: Map<String, Any?>?,
    userId: String?,
    anonymousId: String?,
    event: String?,
    properties: Map<String, Any?>?,
    timestampInSeconds: Boolean
) :
    BasePayload(PayloadType.track, date, context, integrations, userId, anonymousId, timestampInSeconds) {
    init {
        put("event", event)
        put("properties", properties)
    }

    override fun toString(): String {
        // Reports only the event name, and requires event to be non-null.
        return "TrackPayload{event = ${getString("event")!!}}"
    }
}
