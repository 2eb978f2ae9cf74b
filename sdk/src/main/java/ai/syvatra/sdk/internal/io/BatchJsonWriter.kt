/*
 * Streams one gzip-compressed JSON batch envelope through a buffered writer. beginBatch opens the
 * top-level object, writes the info and originalData headers and opens the batch array. endBatch
 * closes all three, and it must run before close.
 */
package ai.syvatra.sdk.internal.io

import android.util.JsonWriter
import java.io.BufferedWriter
import java.io.Closeable
import java.io.OutputStreamWriter
import java.util.zip.GZIPOutputStream

class BatchJsonWriter(
  private val secretKey: String,
  stream: GZIPOutputStream,
  private val anonymousId: String?,
  private val userId: String?,
  private val userAgent: String?,
  private val ip: String?,
) : Closeable {

  private val writer = BufferedWriter(OutputStreamWriter(stream))
  private val jsonWriter = JsonWriter(writer)
  private var needsSeparator = false

  fun beginBatch() {
    // One timestamp is reused for info.receivedAt, originalData.sentAt and
    // originalData.receivedAt, so all three always match.
    val timestamp = System.currentTimeMillis()
    jsonWriter.beginObject()
    jsonWriter.name("info")
    jsonWriter.beginObject()
    jsonWriter.name("sdk").value("cip")
    jsonWriter.name("type").value("batch")
    jsonWriter.name("source").value("android")
    jsonWriter.name("method").value("sdk2s")
    jsonWriter.name("secretKey").value(secretKey)
    // A null identity field is left out of info entirely rather than written as JSON null.
    anonymousId?.let { jsonWriter.name("anonymousId").value(it) }
    userId?.let { jsonWriter.name("userId").value(it) }
    userAgent?.let { jsonWriter.name("userAgent").value(it) }
    ip?.let { jsonWriter.name("ip").value(it) }
    jsonWriter.name("receivedAt").value(timestamp)
    jsonWriter.endObject()
    jsonWriter.name("originalData")
    jsonWriter.beginObject()
    jsonWriter.name("sdk").value("cip")
    jsonWriter.name("source").value("android")
    jsonWriter.name("sentAt").value(timestamp)
    jsonWriter.name("receivedAt").value(timestamp)
    jsonWriter.name("context")
    jsonWriter.beginObject()
    jsonWriter.name("library")
    jsonWriter.beginObject()
    jsonWriter.name("name").value("cip-sdk-android")
    jsonWriter.name("version").value("1.0.2")
    jsonWriter.endObject()
    jsonWriter.endObject()
    jsonWriter.name("batch")
    jsonWriter.beginArray()
    needsSeparator = false
  }

  /**
   * Closes, in order, the batch array, originalData and the top-level object, then returns this so
   * close can be chained.
   */
  fun endBatch(): BatchJsonWriter {
    jsonWriter.endArray()
    jsonWriter.endObject()
    jsonWriter.endObject()
    return this
  }

  /**
   * Closing the JsonWriter also closes the buffered writer and the gzip stream beneath it, which
   * finishes the compressed output.
   */
  override fun close() {
    jsonWriter.close()
  }

}
