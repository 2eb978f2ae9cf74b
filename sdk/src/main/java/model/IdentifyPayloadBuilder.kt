/*
 * Puts a user's traits into an identify payload around the envelope passed to build.
 */
package model

import payloads.BasePayload
import payloads.PayloadBuilder
import payloads.PayloadType
import java.util.Date

/** Builds an identify payload: the user's traits. */
class IdentifyPayloadBuilder : PayloadBuilder() {
    /**
     * Read only when build runs, so it must be set before build is called.
     */
    var traits: Map<String, Any?>? = null

    override fun build(
        timestamp: Date?,
        context: Map<String, Any?>?,
        integrations: Map<String, Any?>?,
        userId: String?,
        anonymousId: String?,
        timestampInSeconds: Boolean
    ): BasePayload = object : BasePayload(
        PayloadType.identify, timestamp, context, integrations, userId, anonymousId, timestampInSeconds
    ) {
        // Runs after BasePayload's constructor, so traits is added on top of the envelope fields.
        init {
            put("traits", traits)
        }
    }
}
