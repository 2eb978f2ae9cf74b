/*
 * Payload map filled at construction with type, a null messageId, timestamp and context.
 * integrations, userId and anonymousId are added only when non-null.
 */
package payloads

import ai.syvatra.sdk.internal.ValueMap

abstract class BasePayload(
    type: PayloadType,
    date: java.util.Date?,
    context: Map<String, Any?>?,
    integrations: Map<String, Any?>?,
    userId: String?,
    anonymousId: String?,
    timestampInSeconds: Boolean
) :
    ValueMap() {
    init {
        put("type", type.name)
        put("messageId", null)

        if (date != null) {
            if (timestampInSeconds) {
                // Integer division truncates, so 5999 ms becomes 5.
                put("timestamp", (date.time / 1000.toLong()))
            } else {
                put("timestamp", date.time)
            }
        }
        put("context", context)
        if (integrations != null) {
            put("integrations", integrations)
        }

        if (userId != null) {
            put("userId", userId)
        }

        if (anonymousId != null) {
            put("anonymousId", anonymousId)
        }
    }

    /**
     * Final, so every subclass keeps returning this payload for chaining.
     */
    final override fun putValue(key: String, value: Any?): ValueMap {
        super.putValue(key, value)
        return this
    }
}
