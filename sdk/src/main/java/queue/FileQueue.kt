/*
 * Stores byte payloads through QueueFile as length-prefixed elements in a circular region of a
 * file that follows a fixed header. add measures the used space and doubles the file until the new
 * element fits, moving wrapped data past the old end when it does. It then writes the element and
 * rewrites the file header before updating first, last and elementCount in memory. forEach walks
 * the elements from first, in order, for a BatchWriter. size, add, forEach and close lock on
 * queueFile, so none of them sees a half-grown or half-added queue.
 */
package queue

import app.upload.BatchWriter
import java.io.EOFException
import java.io.IOException

internal class FileQueue(
    private val queueFile: QueueFile,
) : Queue() {

    override fun size(): Int = synchronized(queueFile) {
        queueFile.elementCount
    }

    @Throws(IOException::class)
    override fun remove(count: Int) {
        // Index errors from queueFile.remove are rethrown as IOException, so callers deal with a
        // single exception type.
        try {
            queueFile.remove(count)
        } catch (e: ArrayIndexOutOfBoundsException) {
            throw IOException(e)
        }
    }

    @Throws(IOException::class)
    override fun add(data: ByteArray) {
        synchronized(queueFile) {
            val dataLength = data.size
            // 4-byte element header followed by the data.
            val elementLength = 4 + dataLength
            var fileLength = queueFile.fileLength

            // Check for space.
            var usedLength: Int
            // Used space counts the file header plus every element with its 4-byte prefix.
            // Contiguous example: first at 1000 and last at 3000 with length 50 gives
            // 3000-1000+4+50 plus HEADER_LENGTH.
            usedLength = if (queueFile.elementCount == 0) {
                QueueFile.HEADER_LENGTH // file header only.
            } else {
                val last: Element = queueFile.last
                val first: Element = queueFile.first
                // A tail before the head means the data wraps. With fileLength 4096, first at 3000
                // and last at 200 with length 50, used is 200+4+50+4096-3000 = 1350. The header is
                // already included here because positions count from the start of the file.
                if (last.position >= first.position) {
                    // Contiguous queue.
                    (last.position - first.position // from the head to the start of the tail.
                            + 4 + last.length // the tail element.
                            + QueueFile.HEADER_LENGTH) // file header.
                } else {
                    // tail before head.
                    (last.position + 4 + last.length // wrapped data up to the end of the tail.
                            + fileLength - first.position) // from the head to the end of the file.
                }
            }

            // Expand if necessary.
            var remainingBytes = fileLength - usedLength // free space.
            // Each pass adds the current length as free space and doubles the length. With 4096
            // bytes, 4000 used and a 204-byte element, free space goes from 96 to 4192 and the
            // file grows to 8192 in one pass.
            if (remainingBytes < elementLength) {
                while (true) {
                    remainingBytes += fileLength
                    val newLength = fileLength shl 1
                    // Shifting an Int of 2^30 or more left turns it negative, which is smaller
                    // than fileLength, so growth stops with EOFException rather than setting a bad
                    // length.
                    if (newLength < fileLength) {
                        throw EOFException("Cannot grow file beyond $fileLength bytes")
                    }
                    if (remainingBytes >= elementLength) {
                        // The local fileLength may already have doubled in earlier passes, so the
                        // file jumps straight to its final size. force(true) writes the new length
                        // out before any data is moved.
                        queueFile.raf.setLength(newLength.toLong())
                        queueFile.raf.channel.force(true)

                        // If the data wraps around, move the wrapped part behind the old end of the file.
                        val endOfLastElement =
                            queueFile.wrapPosition(queueFile.last.position + 4 + queueFile.last.length)
                        // An end of tail at or before the head means the tail has wrapped to the
                        // start of the file. Its bytes, from HEADER_LENGTH up to that end, are
                        // appended at the old end of the file so the elements run in order in the
                        // larger file.
                        if (endOfLastElement <= queueFile.first.position) {
                            val channel = queueFile.raf.channel
                            // queueFile.fileLength still holds the old length here, which is why
                            // it is updated only at the end of this block.
                            channel.position(queueFile.fileLength.toLong())
                            var copyCount = endOfLastElement - QueueFile.HEADER_LENGTH
                            if (channel.transferTo(QueueFile.HEADER_LENGTH.toLong(), copyCount.toLong(), channel) != copyCount.toLong()) {
                                throw AssertionError("Copied insufficient number of bytes!")
                            }
                            // Clear the region that was moved.
                            var position = QueueFile.HEADER_LENGTH
                            // The old copy is overwritten with zeros in chunks no larger than
                            // ZEROES, which may take several writes.
                            while (copyCount > 0) {
                                val chunk = minOf(copyCount, QueueFile.ZEROES.size)
                                queueFile.ringWrite(QueueFile.ZEROES, position, chunk)
                                copyCount -= chunk
                                position += chunk
                            }
                        }

                        val lastPosition = queueFile.last.position
                        val headPosition = queueFile.first.position
                        // A tail that sat before the head has been moved by the copy, so its
                        // position shifts. With an old length of 4096 and the tail at 200, it
                        // becomes 4096+200-HEADER_LENGTH. The header on disk gets the new length
                        // before the in-memory fields change.
                        if (lastPosition < headPosition) {
                            val newLastPosition = queueFile.fileLength + lastPosition - QueueFile.HEADER_LENGTH
                            queueFile.writeHeader(newLength, queueFile.elementCount, headPosition, newLastPosition)
                            queueFile.last = Element(newLastPosition, queueFile.last.length)
                        } else {
                            queueFile.writeHeader(newLength, queueFile.elementCount, headPosition, lastPosition)
                        }
                        queueFile.fileLength = newLength
                        break
                    }
                    fileLength = newLength
                }
            }

            // A new element goes right after the tail, or just after the file header when the
            // queue is empty.
            val wasEmpty = queueFile.isEmpty()
            val offset: Int = if (wasEmpty) QueueFile.HEADER_LENGTH
            else queueFile.wrapPosition(queueFile.last.position + 4 + queueFile.last.length)
            val newLast = Element(offset, dataLength)

            // Write length.
            QueueFile.writeInt(queueFile.headerBuffer, 0, dataLength)
            // The 4-byte length prefix is written first and the data follows at offset + 4, which
            // is the layout forEach steps over.
            queueFile.ringWrite(queueFile.headerBuffer, offset, 4)

            // Write data.
            queueFile.ringWrite(data, offset + 4, dataLength)

            // Commit the addition. If wasEmpty, first == last.
            val firstPosition: Int = if (wasEmpty) offset else queueFile.first.position
            val newElementCount = queueFile.elementCount + 1
            // The header records the new count and tail only after all the bytes are in place, and
            // the in-memory fields are then set to match it.
            queueFile.writeHeader(queueFile.fileLength, newElementCount, firstPosition, offset)
            queueFile.last= newLast
            queueFile.elementCount = newElementCount
            if (wasEmpty) {
                queueFile.first = newLast
            }
        }
    }

    /**
     * Holds the lock for the whole walk, so add cannot grow or move the file mid-read. The visitor
     * gets each element as a stream with its length, and returning false stops the walk, leaving
     * later elements unread.
     */
    override fun forEach(visitor: BatchWriter) {
        synchronized(queueFile) {
            var position: Int = queueFile.first.position
            for (i in 0 until queueFile.elementCount) {
                val current: Element = queueFile.readElement(position)
                val continue_ = visitor.writePayload(ElementInputStream(queueFile, current), current.length)
                if (!continue_) {
                    return
                }
                // The next element starts after this element's 4-byte prefix and its data, with
                // the position passed through wrapPosition.
                position = queueFile.wrapPosition(current.position + 4 + current.length)
            }
        }
    }

    override fun close() {
        synchronized(queueFile) {
            // Closes the file handle under the lock, so no add or forEach is partway through.
            queueFile.raf.close()
        }
    }

}
