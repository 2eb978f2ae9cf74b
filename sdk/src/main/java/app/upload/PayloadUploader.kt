/*
 * Sends queued payloads to an HTTPS endpoint, one gzip-compressed JSON batch per request. track,
 * screen and identify post a REQUEST_ENQUEUE message to a handler on a background HandlerThread,
 * and performEnqueue turns a payload into JSON bytes and appends them to the queue. flush only
 * posts a REQUEST_FLUSH message to the same handler. uploadPayload streams queued entries through
 * a BatchWriter and maps the reply status to a Result. It removes the written count from the queue
 * only on success, then repeats while entries remain, so failures leave the queue as it was.
 */
package app.upload

import ai.syvatra.sdk.Syvatra
import android.content.Context
import android.os.HandlerThread
import android.os.Message
import android.os.Process
import app.defaults.ErrorCode
import app.defaults.HttpClient
import app.defaults.HttpClientHolder
import app.defaults.Result
import app.defaults.ResultFactory
import app.defaults.ResponseCode
import app.defaults.ResponseData
import app.defaults.ResponseDataFactory
import com.google.gson.Gson
import core.Json
import core.UriUtils
import integrations.IntegrationFactory
import payloads.BasePayload
import payloads.Uploader
import queue.BatchJsonWriter
import queue.Queue
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringWriter
import java.net.URL
import java.util.zip.GZIPOutputStream
import javax.net.ssl.HttpsURLConnection

class PayloadUploader(
    private val context: Context,
    private val writeKey: String,
    private val endpoint: String,
    bundleIntegrations: LinkedHashMap<*, *>,
    private val payloadQueue: Queue
) : Uploader() {

    companion object {
        val FACTORY: IntegrationFactory = object : IntegrationFactory {
            override val key = "SyvaTra"
        }
    }

    private val bundleIntegrations: Map<*, *> = bundleIntegrations
    private val lock = Any()
    private val httpClient: HttpClient
    private val dispatchHandler: DispatchHandler

    /**
     * The thread must be started before its looper is read, because HandlerThread returns no
     * looper until it is running.
     */
    init {
        val handlerThread =
            HandlerThread("Syvatra-SyvatraDispatcher", Process.THREAD_PRIORITY_BACKGROUND)
        httpClient = HttpClientHolder().getInstance(context)
        handlerThread.start()
        dispatchHandler = DispatchHandler(handlerThread.looper, this)
    }

    /**
     * Each call opens one connection and sends at most one size-capped batch. On success it calls
     * itself again, so the depth of recursion grows with the number of batches needed.
     */
    override fun uploadPayload() {

        Syvatra.debug("Uploading payloads in queue to Syvatra. $endpoint")

        var connection: HttpsURLConnection? = null
        try {
            val targetUri = UriUtils.buildUri(endpoint)

            val url = URL(targetUri.toString())

            // A plain http URL yields a non-HTTPS connection and is rejected here. The exception
            // reaches the Throwable handler below and is rethrown to the caller.
            val httpConnection = url.openConnection()
            connection = when (httpConnection) {
                is HttpsURLConnection -> { httpConnection }
                else -> {
                    throw IllegalArgumentException("The scheme of the server url must be https.$targetUri")
                }
            }

            Syvatra.debug("openHttpsConnection Uri: $targetUri")

            // The header value is the write key followed by "@android".
            connection.setRequestProperty("Authorization", "$writeKey@android")
            connection.setRequestProperty("Content-Encoding", "gzip")
            // A chunk length of 0 selects the default chunk size, since the body length is unknown
            // until the queue has been streamed.
            connection.setChunkedStreamingMode(0)
            connection.doOutput = true
            connection.connect()

            // The body is compressed to match the Content-Encoding header set above.
            val outputStream = GZIPOutputStream(connection.outputStream)
            val rawWriter = BatchJsonWriter(writeKey, outputStream)
            val jsonWriter = BatchJsonWriter.start(rawWriter).beginBatch()
            val writer = BatchWriter(jsonWriter)

            // BatchWriter counts only the entries it accepts. Their bytes are capped at 475000 per
            // request, so a large queue is sent over several calls.
            payloadQueue.forEach(writer)

            // Closing the writer completes the batch and the gzip stream. This must happen before
            // responseCode is read, because reading the response ends the request body.
            jsonWriter.endBatch().finish().close()

            val count = writer.count

            var body: String?
            val responseCode = connection.responseCode

            var result: Result

            try {
                // Any exception while reading or classifying the reply becomes a Result instead of
                // escaping. IOException maps to NETWORK_ERROR and everything else maps to
                // INTERNAL_ERROR.
                val inputStream: InputStream = HttpClient.openStream(connection)
                val reader = InputStreamReader(inputStream)
                body = reader.readText()
                val gson = Gson()
                // The specific codes are tested before the catch-all for 400 and above. For
                // example, 503 lands in the catch-all as SERVER_ERROR, 204 counts as a server
                // error so its entries stay queued, and 200 succeeds with the raw body text.
                result =
                    when {
                        responseCode == 400 -> {
                            ResultFactory.createResult(
                                ResponseCode.INTERNAL_ERROR,
                                ResponseDataFactory.newError(responseCode, body)
                            )
                        }
                        responseCode == 500 -> {
                            ResultFactory.createResult(
                                ResponseCode.SERVER_ERROR,
                                ResponseData(
                                    responseCode,
                                    "Server Internal Error",
                                    ErrorCode.NOT_DEFINED
                                )
                            )
                        }
                        responseCode == 204 -> {
                            ResultFactory.createResult(
                                ResponseCode.SERVER_ERROR,
                                ResponseData(
                                    responseCode,
                                    "No Content",
                                    ErrorCode.NOT_DEFINED
                                )
                            )
                        }
                        // Any other error status keeps the payloads queued as well.
                        responseCode >= 400 -> {
                            ResultFactory.createResult(
                                ResponseCode.SERVER_ERROR,
                                ResponseDataFactory.newError(responseCode, body)
                            )
                        }
                        String::class == String::class -> {
                            Result(
                                ResponseCode.SUCCESS,
                                body,
                                ResponseData.notDefined
                            )
                        }
                        else -> {
                            val response = gson.fromJson(body, String::class.java)
                                response?.let {
                                        Result(
                                            ResponseCode.SUCCESS,
                                            it,
                                            ResponseData.notDefined
                                        )
                                    } ?: run {
                                        Result.success
                                    }
                            }
                    }
            } catch (e: java.lang.Exception) {
                Syvatra.error(e, "getServiceResponse error")
                result = if (e is IOException) {
                    ResultFactory.createResult(
                        ResponseCode.NETWORK_ERROR,
                        ResponseData(
                            -1, e.toString(), ErrorCode.HTTP_RESPONSE_PARSE_ERROR
                        )
                    )
                } else {
                    ResultFactory.createResult(
                        ResponseCode.INTERNAL_ERROR,
                        ResponseData(
                            -1, "Internal Server Error", ErrorCode.NOT_DEFINED
                        )
                    )
                }
            }

            // Only a success removes entries, and exactly as many as were written. Other outcomes
            // are merely logged, so the same entries are sent on a later attempt.
            if (result.isSuccess) {
                payloadQueue.remove(count)

                Syvatra.debug("Uploaded $count payloads - result = ${result.value}. ${payloadQueue.size()} remain in the queue.")
                if(payloadQueue.size() > 0) {
                    // The recursion drains the queue batch by batch. For example, about 1,000,000
                    // queued bytes needs at least three successful calls, since each removes at
                    // most 475000 bytes.
                    uploadPayload()
                }
            } else if (result.isNetworkError) {
                Syvatra.debug("Error while uploading payloads.")
            } else if (result.isServerError) {
                Syvatra.debug("Server is temporarily unavailable.")
            } else if (result.isInternalError) {
                Syvatra.debug(result.error.message)
            }

            connection.disconnect()
        } catch (e: IOException) {
            Syvatra.debug("Error while uploading payloads. $e")
            if (connection != null) {
                connection.disconnect()
            }
        } catch (t: Throwable) {
            if (connection != null) {
                connection.disconnect()
            }
            throw t
        }
    }

    override fun track(track: BasePayload) = enqueue(track)

    override fun screen(screen: BasePayload) = enqueue(screen)

    override fun identify(identify: BasePayload) = enqueue(identify)

    /**
     * This call only posts a message and returns at once, so any upload happens on the handler
     * thread.
     */
    override fun flush() {
        dispatchHandler.sendEmptyMessage(DispatchHandler.REQUEST_FLUSH)
    }

    /**
     * The payload travels as the message object, so the caller returns before serialization takes
     * place.
     */
    private fun enqueue(payload: BasePayload) {
        dispatchHandler.sendMessage(Message.obtain(dispatchHandler, DispatchHandler.REQUEST_ENQUEUE, payload))
    }

    /** Runs on the dispatcher thread: the payload's JSON joins the queue. */
    internal fun performEnqueue(payload: BasePayload) {
        try {
            // The payload is serialized into a StringWriter and then encoded with Kotlin's default
            // UTF-8 charset.
            val json = StringWriter().use { Json.toJson(payload, it); it.toString() }
            payloadQueue.add(json.toByteArray())
        } catch (e: IOException) {
            Syvatra.error(e, "Could not add payload to the queue.")
        }
    }
}
