/*
 * Collects a track event's name and properties; build hands them with the envelope to a
 * TrackPayload.
 */
package payloads

import java.util.Date

/**
 * Unlike the screen and identify builders, it builds a named TrackPayload class rather than an
 * anonymous subclass of BasePayload.
 */
class TrackBuilder : PayloadBuilder() {
    private var event: String? = null
    private var properties: Map<String, Any?>? = null

    fun event(event: String): TrackBuilder = apply { this.event = event }

    fun properties(properties: Map<String, Any?>): TrackBuilder = apply { this.properties = properties }

    /**
     * An event never set reaches TrackPayload as null.
     */
    override fun build(
        timestamp: Date?,
        context: Map<String, Any?>?,
        integrations: Map<String, Any?>?,
        userId: String?,
        anonymousId: String?,
        timestampInSeconds: Boolean
    ): BasePayload = TrackPayload(timestamp, context, integrations, userId, anonymousId, event, properties, timestampInSeconds)
}
