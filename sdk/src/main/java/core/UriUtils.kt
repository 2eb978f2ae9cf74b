/*
 * Appends path segments to a parsed base URI with appendEncodedPath, so each segment is taken as
 * already encoded and may contain slashes.
 */
package core

import android.net.Uri

internal object UriUtils {
    fun buildUri(baseUri: String,vararg newPathSegments: String) : Uri {
        val mUri = Uri.parse(baseUri)
        val builder = mUri.buildUpon()
        for (element in newPathSegments) {
            builder.appendEncodedPath(element)
        }
        return builder.build()
    }
}
