package integrations

import payloads.BasePayload

/** Receives a payload once the source middleware has run. */
interface Callback {
    /**
     * Called by MiddlewareRunner.run once for each payload.
     */
    fun run(payload: BasePayload)
}
