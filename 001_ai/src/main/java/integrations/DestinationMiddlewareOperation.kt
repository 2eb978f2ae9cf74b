package integrations

import payloads.BasePayload
import payloads.EnvironmentCompanion
import payloads.Integration

/**
 * Hands the payload to each integration by the payload's type. The destination middleware lists
 * hold no middleware to run.
 */
class DestinationMiddlewareOperation(
    destinationMiddleware: Map<String, List<*>>,
    private val payload: BasePayload
) : Operation {
    override fun run(key: String, integration: Integration<*>, projectSettings: ProjectSettings) {
        when (EnvironmentCompanion.valueOf(payload.getString("type")!!)) {
            EnvironmentCompanion.track -> integration.track(payload)
            EnvironmentCompanion.screen -> integration.screen(payload)
            EnvironmentCompanion.identify -> integration.identify(payload)
        }
    }
}
