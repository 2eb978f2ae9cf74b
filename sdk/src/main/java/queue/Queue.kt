package queue

import app.upload.BatchWriter

/** The queue of payloads waiting for upload, each stored as its JSON bytes. */
abstract class Queue {
    abstract fun size(): Int

    /** Removes the first [count] payloads. */
    abstract fun remove(count: Int)

    /**
     * Adds one payload at the end, so it is removed last.
     */
    abstract fun add(data: ByteArray)

    /** Hands the payloads in order to [visitor] until it refuses one. */
    abstract fun forEach(visitor: BatchWriter)

    abstract fun close()
}
