/*
 * Keeps payloads in memory, in insertion order: additions go to the tail, removals take from the
 * head, and forEach stops as soon as the BatchWriter returns false. Nothing is kept after close.
 */
package queue

import app.upload.BatchWriter
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.LinkedList

internal class InMemoryQueue : Queue() {
    private val buffer: LinkedList<ByteArray> = LinkedList()

    override fun size(): Int {
        return buffer.size
    }

    @Throws(IOException::class)
    override fun remove(count: Int) {
        // LinkedList.remove() takes the head and throws NoSuchElementException when the list is
        // empty, so count must not exceed size().
        for (i in 0 until count) {
            buffer.remove()
        }
    }

    @Throws(IOException::class)
    override fun add(data: ByteArray) {
        buffer.add(data)
    }

    override fun forEach(visitor: BatchWriter) {
        for (i in buffer.indices) {
            val file: ByteArray = buffer[i]
            val continue_ = visitor.writePayload(ByteArrayInputStream(file), file.size)
            if (!continue_) {
                return
            }
        }
    }

    override fun close() {
        buffer.clear()
    }
}
