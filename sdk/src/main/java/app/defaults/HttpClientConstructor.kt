/*
 * Lets code that expects a (Context) -> HttpClient function create a new HttpClient on each call.
 */
package app.defaults

import android.content.Context

internal object HttpClientConstructor : (Context) -> HttpClient {
    override fun invoke(context: Context): HttpClient = HttpClient(context)
}
