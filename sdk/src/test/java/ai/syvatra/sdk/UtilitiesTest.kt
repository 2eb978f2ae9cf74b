/*
 * Exercises SDK helpers one at a time under Robolectric: the user agent, the gzipped batch
 * envelope, RFC 3339 dates, map-to-JSON conversion, permission and network checks, ResponseData
 * parceling, and Json's map reading and writing. The tests share only HostTest's application and
 * the INTERNET grant made before each test, so each test sets up whatever else it needs, such as
 * the ACCESS_NETWORK_STATE grant.
 */
package ai.syvatra.sdk

import ai.syvatra.sdk.internal.ValueMap
import ai.syvatra.sdk.internal.helper.UserAgentProvider
import ai.syvatra.sdk.internal.io.BatchJsonWriter
import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Parcel
import app.defaults.ErrorCode
import app.defaults.ResponseData
import core.Json
import core.SdkUtils
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.ByteArrayOutputStream
import java.io.StringWriter
import java.util.Date
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

class UtilitiesTest : HostTest() {

    @Test
    fun theUserAgentNamesTheAppTheSdkAndTheDevice() {
        // The expected string is built from the default locale and Build fields, so it matches
        // under any device configuration Robolectric uses.
        val locale = Locale.getDefault()
        assertEquals(
            "ai.syvatra.sdk/1.0 SyvatraUniversalSDK/1.0.2 (Linux; U; Android ${Build.VERSION.RELEASE}; " +
                "${locale.language}-${locale.country}; ${Build.MODEL} Build/${Build.ID})",
            UserAgentProvider(app).getUserAgent()
        )
    }

    @Test
    fun theInternalBatchWriterWrapsAnEmptyBatch() {
        val bytes = ByteArrayOutputStream()
        // Only beginBatch and endBatch are called, so the batch array comes out empty, and the
        // info object carries the keys passed in but no userId key.
        BatchJsonWriter("secret", GZIPOutputStream(bytes), "anonymous", null, "agent", null).apply {
            beginBatch()
            endBatch().close()
        }
        val json = Gson().fromJson(GZIPInputStream(bytes.toByteArray().inputStream()).reader().readText(), Map::class.java)
        val info = json["info"] as Map<*, *>
        assertEquals(listOf("secret", "anonymous", "agent"), listOf(info["secretKey"], info["anonymousId"], info["userAgent"]))
        assertFalse(info.containsKey("userId"))
        assertEquals(emptyList<Any>(), (json["originalData"] as Map<*, *>)["batch"])
    }

    @Test
    fun rfc3339DatesRoundTripAndTakeOffsets() {
        val date = Date(1_700_000_000_123)
        assertEquals("2023-11-14T22:13:20.123Z", SdkUtils.formatRfc3339(date))
        // Formatting and then parsing gives back the same instant, down to the millisecond.
        assertEquals(date, SdkUtils.parseRfc3339(SdkUtils.formatRfc3339(date)))
        // An offset is applied when parsing: 03:04:05+02:00 is the same instant as 01:04:05Z.
        assertEquals(SdkUtils.parseRfc3339("2024-01-02T01:04:05Z"), SdkUtils.parseRfc3339("2024-01-02T03:04:05+02:00"))
        // Free text, month 13 and a time with no offset are each refused with a RuntimeException.
        for (text in listOf("not a date", "2024-13-02T03:04:05Z", "2024-01-02T03:04:05")) {
            assertThrows(text, RuntimeException::class.java) { SdkUtils.parseRfc3339(text) }
        }
    }

    @Test
    fun mapToJsonLeavesOutWhatJsonCannotHold() {
        // NaN has no JSON form, so its entry is dropped while the string and integer entries are
        // kept.
        val json = SdkUtils.mapToJson(mapOf("name" to "x", "count" to 2, "ratio" to Double.NaN))
        assertEquals("x", json.getString("name"))
        assertEquals(2, json.getInt("count"))
        assertFalse(json.has("ratio"))
    }

    @Test
    fun theNetworkAndPermissionsAreChecked() {
        assertTrue(SdkUtils.hasPermission(app, Manifest.permission.INTERNET))
        // HostTest grants only INTERNET, so ACCESS_NETWORK_STATE is still missing here.
        assertFalse(SdkUtils.hasPermission(app, Manifest.permission.ACCESS_NETWORK_STATE))
        // Without the permission to look, the network is taken to be there.
        assertTrue(SdkUtils.isNetworkAvailable(app))

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // Capabilities with no transport count as no network; once Wi-Fi is added to the same
        // capabilities object, the next check finds a network.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        assertFalse(SdkUtils.isNetworkAvailable(app))
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        assertTrue(SdkUtils.isNetworkAvailable(app))
    }

    @Test
    fun responseDataCrossesAParcel() {
        // Covers a fully set ResponseData and a default one with only the code set, and each must
        // come back equal after the parcel round trip.
        for (data in listOf(ResponseData(400, "Bad Request", ErrorCode.HTTP_RESPONSE_PARSE_ERROR), ResponseData().apply { responseCode = 204 })) {
            val parcel = Parcel.obtain()
            data.writeToParcel(parcel, 0)
            // Rewinding the parcel is needed before reading, or createFromParcel would start at
            // the end of the written data.
            parcel.setDataPosition(0)
            assertEquals(data, ResponseData.CREATOR.createFromParcel(parcel))
            parcel.recycle()
        }
    }

    @Test
    fun jsonReadsAndWritesMaps() {
        // The reader takes unquoted keys and "=" separators, turns numbers into doubles (2 becomes
        // 2.0) and keeps nulls in lists, while empty input throws IllegalStateException.
        assertEquals(mapOf("a" to mapOf("b" to 2.0), "c" to listOf("d", true, null)), Json.fromJson("""{a={b=2}, c=["d", true, null]}"""))
        assertThrows(IllegalStateException::class.java) { Json.fromJson("") }
        val written = StringWriter().also { Json.toJson(ValueMap().putValue("n", Double.NaN).putValue("m", mapOf("k" to 1)), it) }
        // NaN is written as 0.0, and a nested Kotlin map is written as a JSON object.
        assertEquals("""{"n":0.0,"m":{"k":1}}""", written.toString())
    }
}
