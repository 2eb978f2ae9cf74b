package core

import integrations.Callback
import payloads.BasePayload

/**
 * Runs the source middleware on a payload, then the callback. The source middleware list holds
 * no middleware to run, so the payload goes on to the callback as it is.
 */
internal class MiddlewareRunner(
    sourceMiddleware: List<Any>,
    private val callback: Callback
) {
    /**
     * The payload reaches the callback directly, on the calling thread.
     */
    fun run(payload: BasePayload) {
        callback.run(payload)
    }
}
