/*
 * Tests analytics from call to upload: calls are checked, then queued with context and timestamp,
 * kept after failed uploads and across restarts, split into batches, and held in memory when the
 * disk queue can't be made. setup, restart, idle, queued and server come from HostTest;
 * performFlush uploads what is queued to that server.
 */
package ai.syvatra.sdk

import ai.syvatra.sdk.analytics.Traits
import ai.syvatra.sdk.internal.Properties
import app.defaults.HttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import payloads.TrackBuilder
import java.io.File
import java.io.InputStream
import java.net.URL
import java.security.cert.Certificate
import java.util.Date
import javax.net.ssl.HttpsURLConnection

class AnalyticsTest : HostTest() {

    @Test
    fun trackQueuesTheEventWithItsContext() {
        setup()
        Syvatra.track(app, "Order Completed", Properties().apply { putValue("price", 25.0) })
        val payload = queued().single()
        assertEquals("track", payload["type"])
        assertEquals("Order Completed", payload["event"])
        assertEquals(mapOf("price" to 25.0), payload["properties"])
        val traits = (payload["context"] as Map<*, *>)["traits"] as Map<*, *>
        assertEquals(traits["anonymousId"], payload["anonymousId"])
        // Queued timestamps are in seconds as a Double, allowed within 5 seconds of now.
        assertEquals(System.currentTimeMillis() / 1000.0, payload["timestamp"] as Double, 5.0)
        // A payload built without timestampInSeconds keeps its date in milliseconds.
        assertEquals(1_700_000_000_123, TrackBuilder().event("Order Completed").build(Date(1_700_000_000_123), null, null, null, "a", false)["timestamp"])
    }

    @Test
    fun screenQueuesTheNameAndProperties() {
        setup()
        Syvatra.screen(app, "Home", Properties().apply { putValue("tab", "news") })
        val payload = queued().single()
        assertEquals(listOf("screen", "Home", mapOf("tab" to "news")), listOf(payload["type"], payload["name"], payload["properties"]))
    }

    @Test
    fun identifiedTraitsOutliveARestart() {
        setup()
        Syvatra.identify(app, "user-1", Traits().apply { putValue("plan", "pro") })
        val identify = queued().single()
        assertEquals("identify", identify["type"])
        assertEquals("user-1", identify["userId"])
        // anonymousId is random, so it is dropped before comparing; identify adds the userId to
        // the traits given.
        assertEquals(mapOf("plan" to "pro", "userId" to "user-1"), (identify["traits"] as Map<*, *>) - "anonymousId")

        // After restart, a new setup must read the stored traits back: the later track carries the
        // same userId and anonymousId without being given them.
        restart()
        setup()
        Syvatra.track(app, "Back Again")
        val track = queued().last()
        assertEquals("user-1", track["userId"])
        assertEquals(identify["anonymousId"], track["anonymousId"])
    }

    @Test
    fun callsAreCheckedBeforeTheyQueue() {
        // Before setup a call throws IllegalStateException; after it, an empty event, userId or
        // screen name throws IllegalArgumentException, and nothing is queued.
        assertThrows(IllegalStateException::class.java) { Syvatra.track(app, "Too Early") }
        setup()
        assertThrows(IllegalArgumentException::class.java) { Syvatra.track(app, "") }
        assertThrows(IllegalArgumentException::class.java) { Syvatra.identify(app, "") }
        assertThrows(IllegalArgumentException::class.java) { Syvatra.screen(app, "") }
        assertEquals(0, queued().size)
    }

    @Test
    fun aFailedUploadKeepsThePayloadsForTheNextFlush() {
        setup()
        Syvatra.track(app, "Kept")
        // 400, 500, 503 and even 204 all leave the payload queued, so only a 200 answer counts as
        // delivered.
        for (answer in listOf(400, 500, 204, 503)) {
            server.answer = answer
            Syvatra.performFlush(app)
            assertEquals("answer $answer", 1, queued().size)
        }
        // With the server stopped, the failed connection also keeps the payload.
        stopServer()
        Syvatra.performFlush(app)
        assertEquals(1, queued().size)

        server.answer = 200
        Syvatra.performFlush(app)
        assertEquals(0, queued().size)
        assertEquals(listOf("Kept"), server.events.map { it["event"] })

        // An error answer with no body reads as an empty body.
        val bodiless = object : HttpsURLConnection(URL("https://tag.sdk-vendor.example/v1/b")) {
            override fun getResponseCode() = 503
            override fun getErrorStream(): InputStream? = null
            override fun getHeaderFields() = mapOf("Content-Encoding" to listOf("gzip"))
            override fun getCipherSuite() = ""
            override fun getLocalCertificates() = null
            override fun getServerCertificates() = emptyArray<Certificate>()
            override fun connect() {}
            override fun disconnect() {}
            override fun usingProxy() = false
        }
        // A missing error stream must come back as an empty stream even though the headers claim
        // gzip.
        assertEquals("", HttpClient.openStream(bodiless).reader().readText())
    }

    @Test
    fun payloadsPastTheBatchCapGoInTheNextBatch() {
        setup()
        // Each payload carries 200,000 characters, so the three must be spread over two batches
        // with their order kept.
        val big = "x".repeat(200_000)
        repeat(3) { Syvatra.track(app, "Big $it", Properties().apply { putValue("data", big) }) }
        Syvatra.performFlush(app)
        // Lets the posted uploads finish before the server's batches are checked.
        idle()
        assertEquals(2, server.batches.size)
        assertEquals(listOf("Big 0", "Big 1", "Big 2"), server.events.map { it["event"] })
        assertEquals(0, queued().size)
    }

    @Test
    fun theDiskQueueOutlivesARestart() {
        setup()
        Syvatra.track(app, "Before Restart")
        // The track must be written to disk before restart so the next setup finds it there.
        idle()
        restart()
        setup()
        Syvatra.performFlush(app)
        idle()
        assertEquals(listOf("Before Restart"), server.events.map { it["event"] })
    }

    @Test
    fun aMemoryQueueTakesOverWhenTheDiskQueueCannotBeMade() {
        // A folder that can't be deleted stands where the queue file would be.
        File(queueFile, "in-the-way").mkdirs()
        // With a directory where the queue file would be, setup falls back to a memory queue and
        // the event still uploads.
        setup()
        Syvatra.track(app, "In Memory")
        Syvatra.performFlush(app)
        idle()
        assertEquals(listOf("In Memory"), server.events.map { it["event"] })
        // The directory is left in place.
        assertTrue(queueFile.isDirectory)
    }
}
