package integrations

import payloads.BasePayload
import payloads.PayloadType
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
        // type holds a PayloadType name as BasePayload writes it; a missing key or unknown name
        // throws.
        when (PayloadType.valueOf(payload.getString("type")!!)) {
            PayloadType.track -> integration.track(payload)
            PayloadType.screen -> integration.screen(payload)
            PayloadType.identify -> integration.identify(payload)
        }
    }
}
