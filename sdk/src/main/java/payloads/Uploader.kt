package payloads

/** An integration that uploads its queued payloads. */
abstract class Uploader : Integration<Void>() {
    abstract fun uploadPayload()
}
