// Stand-in for the tag server (https://[test-|dev-]tag.sdk-vendor.example/v1/b), which can't be
// had here. It takes POST /v1/b: gunzips the body, reads the batch JSON, checks that the
// Authorization header is the body's writeKey, keeps and prints each event and answers 200; a body
// it can't read gets 400. Its certificate (stubs/certificate.sh) and stubs/hosts point the JVM at it.
package stubs

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class TagServer(port: Int = 443, keyStore: String = System.getProperty("tagserver.keystore")) : Closeable {
    /** The batches kept, in order. */
    val batches = CopyOnWriteArrayList<Map<*, *>>()

    /** The events of the batches kept. */
    val events get() = batches.flatMap { it["batch"] as List<*> }.map { it as Map<*, *> }

    /** The status of the answer to a readable batch; any other than 200 keeps none of its events. */
    @Volatile var answer = 200

    private val server = HttpsServer.create(InetSocketAddress(port), 0)

    init {
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(keyStore).use { keys.load(it, PASSWORD) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keys, PASSWORD)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(keyManagers.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/v1/b", ::batch)
        server.start()
    }

    private fun batch(exchange: HttpExchange) {
        val status = try {
            val json = GZIPInputStream(exchange.requestBody).reader().readText()
            val body = JsonParser.parseString(json).asJsonObject
            when {
                exchange.requestMethod != "POST" -> 405
                exchange.requestHeaders.getFirst("Authorization") != body.get("writeKey").asString -> 401
                answer != 200 -> answer
                else -> {
                    body.getAsJsonArray("batch").forEach { println("tag server: ${it.toString().take(1000)}") }
                    batches.add(GSON.fromJson(body, Map::class.java))
                    200
                }
            }
        } catch (e: Exception) {
            400
        }
        val reply = if (status == 204) ByteArray(0) else status.toString().toByteArray()
        exchange.sendResponseHeaders(status, if (status == 204) -1 else reply.size.toLong())
        exchange.responseBody.use { it.write(reply) }
    }

    override fun close() = server.stop(0)

    companion object {
        private val PASSWORD = "changeit".toCharArray()
        private val GSON = com.google.gson.Gson()

        @JvmStatic
        fun main(args: Array<String>) {
            TagServer(args.firstOrNull()?.toInt() ?: 443)
            println("tag server: listening")
        }
    }
}
