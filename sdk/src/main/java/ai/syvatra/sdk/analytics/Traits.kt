package ai.syvatra.sdk.analytics

import ai.syvatra.sdk.internal.ValueMap
import java.util.UUID

/** What is known of the user: the anonymousId that identifies the device, the userId and more. */
class Traits(map: Map<*, *> = LinkedHashMap<String, Any?>()) : ValueMap(map) {

    /**
     * Overwrites any earlier userId and returns this Traits for chaining.
     */
    fun putUserId(userId: String): Traits = apply { put(USER_ID_KEY, userId) }

    fun userId(): String? = getString(USER_ID_KEY)

    fun anonymousId(): String? = getString(ANONYMOUS_ID_KEY)

    companion object {
        private const val USER_ID_KEY = "userId"
        // create() sets this key to a new random UUID string on every call.
        private const val ANONYMOUS_ID_KEY = "anonymousId"

        /** New traits with a new anonymousId. */
        fun create(): Traits = Traits().apply { put(ANONYMOUS_ID_KEY, UUID.randomUUID().toString()) }
    }
}
