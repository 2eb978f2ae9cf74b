/*
 * Streams one queue element's data out of a QueueFile, starting past its length prefix and
 * wrapping past the file's end.
 */
package queue

import java.io.InputStream

/** Reads one element's data, across the end of the ring. */
internal class ElementInputStream(private val queueFile: QueueFile, element: Element) : InputStream() {
    /**
     * Skips the 4-byte length; an element at 4094 in a 4096-byte file has its data at 16 + 4098 -
     * 4096 = 18.
     */
    private var position = queueFile.wrapPosition(element.position + 4)
    private var remaining = element.length

    override fun read(): Int {
        val byte = ByteArray(1)
        // Masks to 0..255 so a byte of 0xFF reads as 255, not -1, which would mean end of stream.
        return if (read(byte, 0, 1) == -1) -1 else byte[0].toInt() and 0xff
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (remaining == 0) return -1
        // Never reads past the element: asking for 100 bytes with 30 left returns 30.
        val count = minOf(length, remaining)
        queueFile.ringRead(position, buffer, offset, count)
        position = queueFile.wrapPosition(position + count)
        remaining -= count
        return count
    }

    override fun available(): Int = remaining
}
