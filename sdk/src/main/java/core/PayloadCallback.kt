/*
 * Final callback for built payloads: wraps each payload with the destination middleware map in a
 * DestinationMiddlewareOperation and runs it against every integration of the owning Analytics.
 */
package core

import ai.syvatra.sdk.Syvatra
import integrations.Callback
import integrations.DestinationMiddlewareOperation
import payloads.BasePayload

internal class PayloadCallback(private val analytics: Analytics) :
    Callback {

    override fun run(payload: BasePayload) {
        Syvatra.verbose("Running payload $payload")
        analytics.forEachIntegration(
            DestinationMiddlewareOperation(
                analytics.destinationMiddleware,
                payload
            )
        )
    }

}
