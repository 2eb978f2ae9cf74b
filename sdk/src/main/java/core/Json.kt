/*
 * Converts between JSON text and maps through JsonUtils, using lenient android.util JsonReader and
 * JsonWriter.
 */
package core

import ai.syvatra.sdk.internal.ValueMap
import android.util.JsonReader
import android.util.JsonWriter
import java.io.StringReader
import java.io.Writer

object Json {

    fun fromJson(json: String): LinkedHashMap<String, Any?> {
        // Rejects an empty string before parsing. The top-level value must be an object.
        if (json.isEmpty()) throw IllegalStateException("fromJson: json string is empty")
        StringReader(json).use { reader ->
            JsonReader(reader).use {
                it.isLenient = true
                return JsonUtils.readMap(it)
            }
        }
    }

    fun toJson(map: ValueMap, writer : Writer) {
        JsonWriter(writer).use {
            it.isLenient = true
        JsonUtils.writeMap(map,it)
    }
    }
}
