/*
 * Tests setup and the app's lifecycle: manual setup in an environment, each environment's batch
 * endpoint, the write-key check, adding the device IP on a second setup or on start, tracking of
 * install, update and activity screens, and collecting the advertising ID.
 */
package ai.syvatra.sdk

import ai.syvatra.sdk.analytics.Traits
import ai.syvatra.sdk.internal.Configuration
import ai.syvatra.sdk.internal.Configuration.Environment
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import integrations.AnalyticsContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.NetworkInterface

class LifecycleTest : HostTest() {
    /**
     * The first address that is neither loopback nor link-local; payloads' context ip is compared
     * with it.
     */
    private val deviceAddress = NetworkInterface.getNetworkInterfaces().asSequence()
        .flatMap { it.inetAddresses.asSequence() }
        .first { !it.isLoopbackAddress && !it.isLinkLocalAddress }.hostAddress

    private fun context(payload: Map<*, *>) = payload["context"] as Map<*, *>

    @Test
    fun manualSetupSendsToTheEnvironmentsTagServer() {
        // Setup in TEST returns Success wrapping the same instance that Syvatra.with gives.
        assertEquals(SyvatraSetupResult.Success(Syvatra.with(app)), setup(Environment.TEST))
        Syvatra.track(app, "Tested")
        Syvatra.performFlush(app)
        idle()
        assertEquals(listOf("Tested"), server.events.map { it["event"] })
    }

    @Test
    fun eachEnvironmentHasItsEndpoint() {
        assertEquals(
            listOf("https://test-tag.sdk-vendor.example/v1/b", "https://dev-tag.sdk-vendor.example/v1/b", "https://tag.sdk-vendor.example/v1/b"),
            listOf(Environment.TEST, Environment.STAGING, Environment.PRODUCTION).map { it.batchEndpoint }
        )
    }

    @Test
    fun setupChecksTheWriteKeyAndASecondSetupRefreshesTheAddress() {
        // A configuration built with no write key is refused with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { Syvatra.setup(app, Configuration.Builder().build()) }
        setup()
        Syvatra.track(app, "First")
        Syvatra.setup(app, Configuration.Builder().setWriteKey("another-key").build())
        Syvatra.track(app, "Second")
        val (first, second) = queued()
        // The first setup adds no ip; the second setup with a new key adds the device address to
        // payloads queued after it.
        assertNull(context(first)["ip"])
        assertEquals(deviceAddress, context(second)["ip"])
    }

    @Test
    fun theStartRunsSetupAndLogsItsResult() {
        start()
        // The start runs setup away from this thread; its log line is polled every 10 ms, up to
        // about 5 seconds, before tracking.
        val done = { ShadowLog.getLogsForTag("Syvatra").any { it.msg == "Setup Syvatra Universal SDK has done" } }
        repeat(500) { if (!done()) Thread.sleep(10) }
        Syvatra.track(app, "Started")
        assertEquals(deviceAddress, context(queued().single())["ip"])
    }

    @Test
    fun theAppsLifecycleIsTracked() {
        // Each launch sets up, starts one CheckoutActivity and restarts, then returns the event or
        // screen name and properties queued during it.
        fun launch(): List<Pair<Any?, Any?>> {
            val before = queued().size
            setup()
            Robolectric.buildActivity(CheckoutActivity::class.java).setup()
            restart()
            return queued().drop(before).map { (it["event"] ?: it["name"]) to it["properties"] }
        }
        // The first launch tracks Application Installed and then the Checkout screen; the second
        // tracks only the screen, as nothing was installed or updated.
        assertEquals(listOf("Application Installed" to mapOf("version" to "1.0", "build" to 1.0), "Checkout" to emptyMap<String, Any>()), launch())
        assertEquals(listOf("Checkout" to emptyMap<String, Any>()), launch())

        // Raising the stored package to version 2.0 and code 2 makes the next launch report an
        // update carrying the previous version and build.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            versionName = "2.0"
            longVersionCode = 2
        }
        val updated = mapOf("version" to "2.0", "build" to "2", "previous_version" to "1.0", "previous_build" to "1")
        assertEquals("Application Updated" to updated, launch().first())
    }

    @Test
    fun theAdvertisingIdIsCollected() {
        val analyticsContext = AnalyticsContext.create(app, Traits.create())
        analyticsContext.collectAdvertisingId(app)
        // The ID stored under device must match what AdvertisingIdClient gives for the app.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).id, analyticsContext.getValueMap("device")!!["advertisingId"])
    }
}
