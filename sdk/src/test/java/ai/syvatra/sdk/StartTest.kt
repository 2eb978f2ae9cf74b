/*
 * Checks the SDK's start through the initializer that its manifest registers. The tests confirm
 * three things: a start queues tracked events on disk, a manifest without the write key fails, and
 * a flush sends the queued track, identify and screen payloads to the TagServer as one batch and
 * empties the queue. HostTest resets the SDK's process state after each test.
 */
package ai.syvatra.sdk

import androidx.startup.StartupException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : HostTest() {

    @Test
    fun startsFromTheManifestAndQueuesOnDisk() {
        start()
        Syvatra.with(app).track("Start Checked")
        assertEquals(listOf("Start Checked"), queued().map { it["event"] })
    }

    @Test
    fun startWithoutWriteKeyThrows() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.metaData.remove("ai.syvatra.sdk.WRITE_KEY")
        // androidx.startup wraps the initializer's failure, so the IllegalArgumentException is
        // checked as the StartupException's cause.
        val error = assertThrows(StartupException::class.java) { start() }
        assertTrue(error.cause is IllegalArgumentException)
    }

    @Test
    fun flushSendsTheQueuedPayloadsToTheTagServer() {
        start()
        Syvatra.track(app, "Song Played")
        Syvatra.identify(app, "user-7")
        Syvatra.screen(app, "Player")
        Syvatra.performFlush(app)
        idle()
        val batch = server.batches.single()
        // The batch's writeKey is the configured key followed by "@android".
        assertEquals("$WRITE_KEY@android", batch["writeKey"])
        assertTrue(batch["sentAt"] is String)
        assertEquals(listOf("track", "identify", "screen"), server.events.map { it["type"] })
        assertEquals(0, queued().size)
    }
}
