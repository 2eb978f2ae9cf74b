package queue

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/**
 * A ring buffer of byte elements in a file, which [FileQueue] drives. The file starts with a
 * 16-byte header: the file's length, the element count, and the positions of the first and last
 * elements. Each element is a 4-byte length followed by its data; an element that passes the end
 * of the file goes on after the header.
 */
internal class QueueFile(file: File) {
    val raf: RandomAccessFile
    var fileLength: Int
    var elementCount: Int
    var first: Element
    var last: Element
    val headerBuffer = ByteArray(HEADER_LENGTH)

    init {
        val exists = file.exists()
        // The mode "rwd" writes every update to the file's content synchronously to storage.
        raf = RandomAccessFile(file, "rwd")
        if (!exists) {
            raf.setLength(INITIAL_LENGTH.toLong())
            writeHeader(INITIAL_LENGTH, 0, 0, 0)
        }
        raf.seek(0)
        raf.readFully(headerBuffer)
        fileLength = readInt(headerBuffer, 0)
        elementCount = readInt(headerBuffer, 4)
        val firstPosition = readInt(headerBuffer, 8)
        val lastPosition = readInt(headerBuffer, 12)
        // A header that disagrees with the file is rejected before any element is read, so a bad
        // position never reaches a seek.
        if (fileLength < INITIAL_LENGTH || fileLength > raf.length() || elementCount < 0 ||
            !validPosition(firstPosition) || !validPosition(lastPosition)
        ) {
            raf.close()
            throw IOException("Corrupt queue file $file")
        }
        first = readElement(firstPosition)
        last = readElement(lastPosition)
    }

    /**
     * An empty queue stores both positions as 0. Otherwise a position must lie past the header and
     * before the end of the file.
     */
    private fun validPosition(position: Int) =
        if (elementCount == 0) position == 0 else position in HEADER_LENGTH until fileLength

    fun isEmpty(): Boolean = elementCount == 0

    /** The position in the file of [position] in the ring, past its end going on after the header. */
    fun wrapPosition(position: Int): Int =
        if (position < fileLength) position else HEADER_LENGTH + position - fileLength

    fun writeHeader(fileLength: Int, elementCount: Int, firstPosition: Int, lastPosition: Int) {
        writeInt(headerBuffer, 0, fileLength)
        writeInt(headerBuffer, 4, elementCount)
        writeInt(headerBuffer, 8, firstPosition)
        writeInt(headerBuffer, 12, lastPosition)
        raf.seek(0)
        raf.write(headerBuffer)
    }

    fun readElement(position: Int): Element {
        // Position 0 means no element, as the empty header stores.
        if (position == 0) return Element.NULL
        // The 4-byte length is read into the header buffer, overwriting its copy of the header.
        // The length itself may wrap past the end of the file.
        ringRead(position, headerBuffer, 0, 4)
        return Element(position, readInt(headerBuffer, 0))
    }

    fun ringWrite(buffer: ByteArray, position: Int, count: Int) {
        val start = wrapPosition(position)
        // Bytes up to the end of the file go first and the rest continue after the header. With
        // fileLength 4096, start 4094 and count 4, 2 bytes go at 4094 and 2 at 16.
        val beforeEnd = minOf(count, fileLength - start)
        raf.seek(start.toLong())
        raf.write(buffer, 0, beforeEnd)
        if (beforeEnd < count) {
            raf.seek(HEADER_LENGTH.toLong())
            raf.write(buffer, beforeEnd, count - beforeEnd)
        }
    }

    fun ringRead(position: Int, buffer: ByteArray, offset: Int, count: Int) {
        val start = wrapPosition(position)
        val beforeEnd = minOf(count, fileLength - start)
        raf.seek(start.toLong())
        raf.readFully(buffer, offset, beforeEnd)
        if (beforeEnd < count) {
            raf.seek(HEADER_LENGTH.toLong())
            raf.readFully(buffer, offset + beforeEnd, count - beforeEnd)
        }
    }

    /** Removes the first [count] elements; more than the queue holds is out of bounds. */
    fun remove(count: Int): Unit = synchronized(this) {
        if (count > elementCount) {
            throw ArrayIndexOutOfBoundsException("Cannot remove $count elements from $elementCount")
        }
        // Removing every element resets the header to the empty state instead of walking the
        // elements.
        if (count == elementCount) {
            writeHeader(fileLength, 0, 0, 0)
            elementCount = 0
            first = Element.NULL
            last = Element.NULL
            return
        }
        var position = first.position
        repeat(count) {
            // Each step skips the 4-byte length and the data. An element of 10 bytes at position
            // 16 leads to position 30.
            position = wrapPosition(position + 4 + readElement(position).length)
        }
        // Only the first position and the count change. The last element stays where it was.
        writeHeader(fileLength, elementCount - count, position, last.position)
        elementCount -= count
        first = readElement(position)
    }

    companion object {
        const val HEADER_LENGTH = 16
        private const val INITIAL_LENGTH = 4096
        val ZEROES = ByteArray(INITIAL_LENGTH)

        fun writeInt(buffer: ByteArray, offset: Int, value: Int) {
            // Big-endian, highest byte first: 258 is stored as 0, 0, 1, 2.
            for (i in 0 until 4) buffer[offset + i] = (value shr (24 - 8 * i)).toByte()
        }

        /**
         * Masking with 0xff keeps negative bytes from sign-extending, so 0, 0, 1, 2 reads back as
         * 258.
         */
        private fun readInt(buffer: ByteArray, offset: Int): Int =
            (0 until 4).fold(0) { value, i -> (value shl 8) or (buffer[offset + i].toInt() and 0xff) }
    }
}
