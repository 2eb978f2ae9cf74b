/*
 * Copies payloads from streams into one JSON batch, refusing any payload that would push the
 * running byte total past 475000, and counts the accepted ones.
 */
package app.upload

import java.io.InputStream
import queue.BatchJsonWriter

class BatchWriter(val writer: BatchJsonWriter) {
    var bytesWritten = 0

    var count = 0

    fun writePayload(inputStream: InputStream, size: Int): Boolean {
        val maxSize = 475000

        if (bytesWritten + size > maxSize) {
            return false
        }

        bytesWritten += size

        val bytes = ByteArray(size)
        inputStream.read(bytes, 0, size)
        writer.writeJson(String(bytes).trim())

        count++

        return true
    }
}
