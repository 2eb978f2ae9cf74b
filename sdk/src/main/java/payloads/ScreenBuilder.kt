/*
 * Collects a screen's name and properties; build puts them into a screen payload alongside the
 * envelope passed to it.
 */
package payloads

import java.util.Date

/** Builds a screen payload: the screen's name and properties. */
class ScreenBuilder : PayloadBuilder() {
    /**
     * Both stay null until set, and build reads them only when it runs.
     */
    private var name: String? = null
    private var properties: Map<String, Any?>? = null

    fun name(name: String): ScreenBuilder = apply { this.name = name }

    fun properties(properties: Map<String, Any?>): ScreenBuilder = apply { this.properties = properties }

    override fun build(
        timestamp: Date?,
        context: Map<String, Any?>?,
        integrations: Map<String, Any?>?,
        userId: String?,
        anonymousId: String?,
        timestampInSeconds: Boolean
    ): BasePayload = object : BasePayload(
        PayloadType.screen, timestamp, context, integrations, userId, anonymousId, timestampInSeconds
    ) {
        // Runs after BasePayload's constructor, so name and properties are added beside the
        // envelope fields; a name never set goes in as null.
        init {
            put("name", name)
            put("properties", properties)
        }
    }
}
