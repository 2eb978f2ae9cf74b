/*
 * Holds the envelope fields a caller sets before building; each subclass's build receives them as
 * arguments and adds its own fields.
 */
package payloads

import java.util.Date

/** The base of the payload builders: the envelope that every payload carries. */
abstract class PayloadBuilder {
    var context: Map<String, Any?>? = null
    var anonymousId: String? = null
    var integrations: MutableMap<String, Any?>? = null
    var userId: String? = null
    var timestamp: Date? = null
    var timestampInSeconds: Boolean = false

    /**
     * Returns the builder typed as PayloadBuilder, so a subclass's own setters can't be chained
     * after this call.
     */
    fun timestamp(timestamp: Date): PayloadBuilder = apply { this.timestamp = timestamp }

    /**
     * Takes the envelope as arguments rather than reading the fields above, so the caller chooses
     * which values go in.
     */
    abstract fun build(
        timestamp: Date?,
        context: Map<String, Any?>?,
        integrations: Map<String, Any?>?,
        userId: String?,
        anonymousId: String?,
        timestampInSeconds: Boolean
    ): BasePayload
}
