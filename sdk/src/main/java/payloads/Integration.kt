package payloads

/** A destination of payloads: each payload is handed over by its type. */
abstract class Integration<T> {
    /**
     * Each method receives only payloads of the matching PayloadType.
     */
    abstract fun track(track: BasePayload)

    abstract fun screen(screen: BasePayload)

    abstract fun identify(identify: BasePayload)

    /** Sends what the integration holds. */
    abstract fun flush()
}
