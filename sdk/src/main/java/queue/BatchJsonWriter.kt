/*
 * Streams one upload body as gzip-compressed JSON shaped like
 * {"writeKey":"key@android","batch":[...],"sentAt":"..."}. Calls must run in this order: start,
 * beginBatch, writeJson for each payload, endBatch, finish, close. Payloads go as raw text
 * straight to the shared BufferedWriter, bypassing JsonWriter, so they are neither checked nor
 * re-encoded.
 */
package queue

import android.util.JsonWriter
import core.SdkUtils
import java.io.BufferedWriter
import java.io.Closeable
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.Date
import java.util.zip.GZIPOutputStream

class BatchJsonWriter(
    private val writeKey: String,
    stream: GZIPOutputStream
) : Closeable {
    /**
     * JsonWriter output and the raw payload writes share this BufferedWriter, so their text lands
     * in the order the calls are made.
     */
    private val bufferedWriter: BufferedWriter = BufferedWriter(OutputStreamWriter(stream))
    private val jsonWriter: JsonWriter = JsonWriter(bufferedWriter)

    // Set by the code that writes the payloads into the batch array.
    var hasPayloads = false

    private fun start(): BatchJsonWriter {
        jsonWriter.beginObject()
        jsonWriter.name("writeKey").value("$writeKey@android")
        return this
    }

    fun beginBatch(): BatchJsonWriter {
        // hasPayloads is reset here so the comma logic in writeJson starts fresh for this array.
        jsonWriter.name("batch").beginArray()
        hasPayloads = false
        return this
    }

    @Throws(IOException::class)
    fun endBatch(): BatchJsonWriter {
        // An empty batch throws before the array is closed, which leaves the JSON document
        // unfinished.
        if (!hasPayloads) {
            throw IOException("At least one payload must be provided.")
        }
        jsonWriter.endArray()
        return this
    }

    /** Writes one stored payload's JSON, as it is, into the open batch array. */
    fun writeJson(json: String): BatchJsonWriter {
        // JsonWriter never sees these values, so the separating comma is added by hand: two
        // payloads give [p1,p2].
        if (hasPayloads) bufferedWriter.write(",")
        bufferedWriter.write(json)
        hasPayloads = true
        return this
    }

    fun finish(): BatchJsonWriter {
        val now = Date()
        val string = SdkUtils.formatRfc3339(now)
        jsonWriter.name("sentAt").value(string).endObject()
        return this
    }

    override fun close() {
        // Closing the JsonWriter also closes the BufferedWriter and the gzip stream beneath it,
        // which flushes the data and writes the gzip trailer.
        jsonWriter.close()
    }

    companion object {
        @Throws(IOException::class)
        fun start(batch: BatchJsonWriter): BatchJsonWriter {
            return batch.start()
        }
    }
}
