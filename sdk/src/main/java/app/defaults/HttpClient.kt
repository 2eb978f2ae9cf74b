/*
 * Builds HTTPS GET connections that identify the host app and ask for gzip, then turns their
 * responses into plain readable streams. openHttpsConnection only configures the request, and
 * applyHeaders can then add or override headers. openStream sends the request, picks the success
 * or error body and unwraps gzip when the server reports it. Every header must be set before
 * openStream, because the request goes out there.
 */
package app.defaults

import ai.syvatra.sdk.Syvatra
import android.content.Context
import android.net.Uri
import android.os.Build
import util.ContextHolder
import core.SdkUtils
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.URL
import java.util.Locale
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection

/**
 * Keeps a ContextHolder so each new connection can read the package name and version for the
 * User-Agent.
 */
internal class HttpClient(context: Context) {
    private val delegate: ContextHolder = ContextHolder.getInstance(context)


    private val connectTimeout: Int
    private val readTimeout: Int

    /**
     * Both limits are in milliseconds, so connecting and each read may block for up to ten seconds
     * before failing with a timeout.
     */
    init {
        this.connectTimeout = 10_000
        this.readTimeout = 10_000
    }

    fun openHttpsConnection(uri: Uri): HttpsURLConnection {
        val url = URL(uri.toString())
        // openConnection does not contact the server yet. The type of connection object it returns
        // follows the URL scheme.
        val connection = url.openConnection()
        // Only an https URL gives an HttpsURLConnection. Any other scheme falls to the else branch
        // and throws, so this method never returns a plain-text connection.
        if (connection is HttpsURLConnection) {
            Syvatra.debug("openHttpsConnection Uri: $uri")
            connection.instanceFollowRedirects = true
            connection.connectTimeout = connectTimeout
            connection.readTimeout = readTimeout
            connection.requestMethod = "GET"
            // Asking for gzip means the body may arrive compressed, and openStream reads
            // Content-Encoding to undo that.
            connection.setRequestProperty("Accept-Encoding", "gzip")
            val packageInfo = SdkUtils.getPackageInfo(
                context = delegate.context
            )
            // A missing name or version becomes UNKNOWN, so an app with no versionName sends, for
            // example, com.example.app/UNKNOWN at the start of the User-Agent.
            val packageName = packageInfo.packageName ?: "UNKNOWN"
            val packageVersion = packageInfo.versionName ?: "UNKNOWN"
            val locale = Locale.getDefault()
            // The agent string also carries the Android release, the default locale as
            // language-country, and the device model and build id. These are read on each call, so
            // a locale change shows up on the next connection.
            connection.setRequestProperty(
                "User-Agent",
                "$packageName/$packageVersion SyvatraUniversalSDK/1.0.01 (Linux; U; Android ${Build.VERSION.RELEASE}; ${locale.language}-${locale.country}; ${Build.MODEL} Build/${Build.ID})"
            )
            return connection
        } else {
            throw IllegalArgumentException("The scheme of the server url must be https.$uri")
        }
    }

    companion object {
        /**
         * Copies every entry as a request property, and setRequestProperty replaces an earlier
         * value for the same key. Calling this after openHttpsConnection can therefore override
         * User-Agent or Accept-Encoding. It must run before openStream, because properties cannot
         * be set once the connection is made.
         */
        @JvmStatic
        fun applyHeaders(
            conn: HttpsURLConnection,
            requestHeaders: Map<String, String>
        ) {
            val entries = requestHeaders.entries
            for ((key, value) in entries) {
                conn.setRequestProperty(key, value)
            }
        }

        @JvmStatic
        fun openStream(conn: HttpsURLConnection): InputStream {
            // Reading responseCode sends the request. Codes of 400 and above read the error
            // stream, which is null when the answer has no body: that reads as an empty body.
            val responseCode = conn.responseCode
            val input =
                (if (responseCode < 400) conn.inputStream else conn.errorStream)
                    ?: return ByteArrayInputStream(ByteArray(0))
            // One gzip value in any letter case is enough to wrap the stream. For example, a 404
            // with Content-Encoding: GZIP returns a gzip reader over the error body.
            val values = conn.headerFields["Content-Encoding"]
            if (values != null) {
                for (value in values) {
                    if (value.equals("gzip", ignoreCase = true)) {
                        // The GZIPInputStream constructor reads the gzip header at once, so a
                        // malformed compressed body fails here with an IOException.
                        return GZIPInputStream(input)
                    }
                }
            }
            // Without a gzip encoding the raw body stream is returned, and the caller reads and
            // closes it.
            return input
        }
    }
}
