/*
 * Stores one traits map as JSON in a private SharedPreferences file named from tag, under key, and
 * keeps an in-memory copy. getTraits reads and parses from preferences only while the cache is
 * empty. saveTraits updates the cache before writing, and the write is asynchronous because it
 * uses apply.
 */
package core

import ai.syvatra.sdk.analytics.Traits
import ai.syvatra.sdk.internal.ValueMap
import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.io.StringWriter

abstract class TraitsStore(
    context: Context,
    val key: String,
    tag: String,
) {
    val preferences: SharedPreferences
    var cachedTraits: ValueMap? = null

    init {
        preferences = context.getSharedPreferences("syvatra-sdk-$tag", Context.MODE_PRIVATE)
    }

    fun getTraits(): ValueMap? {
        if (cachedTraits == null) {
            val raw = preferences.getString(key, null)
            if (raw != null) {
                try {
                    cachedTraits = Traits(Json.fromJson(raw).toMutableMap())
                } catch (e: IOException) {
                    // A parse failure is not cached, so the next call reads and parses the stored
                    // string again.
                    return null
                }
            }
        }
        return cachedTraits
    }

    fun saveTraits(traits: Traits) {
        cachedTraits = traits
        val raw = StringWriter().use { stringWriter ->
            Json.toJson(traits, stringWriter)
            stringWriter.toString()
        }
        preferences.edit().putString(key, raw).apply()
    }
}
