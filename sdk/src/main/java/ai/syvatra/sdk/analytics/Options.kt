package ai.syvatra.sdk.analytics

/** Options of one call: which integrations it goes to, and context merged into its payload. */
class Options {
    private val integrations = LinkedHashMap<String, Any>()
    private val context = LinkedHashMap<String, Any?>()

    fun setIntegration(key: String, enabled: Boolean): Options = apply { integrations[key] = enabled }

    /**
     * Returns copies, so changes to the result never reach these options.
     */
    fun integrations(): Map<String, Any> = LinkedHashMap(integrations)

    fun context(): Map<String, Any?> = LinkedHashMap(context)
}
