/*
 * Recursive mapping between JSON and Kotlin values. On reading, objects become LinkedHashMaps that
 * keep key order and arrays become ArrayLists. On writing, writeValue turns maps, lists and arrays
 * back into nested JSON.
 */
package core

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter

internal object JsonUtils {

     fun readMap(reader : JsonReader) : LinkedHashMap<String, Any?> {
        val result = java.util.LinkedHashMap<String, Any?>()
        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated name overwrites the earlier value but keeps the position where it first
            // appeared.
            result[reader.nextName()] = readValue(reader)
        }
        reader.endObject()
        return result
    }

     fun readValue(reader : JsonReader) : Any? {
        return when (val token = reader.peek()) {
            JsonToken.BEGIN_OBJECT -> readMap(reader)
            JsonToken.BEGIN_ARRAY -> {
                val list = ArrayList<Any?>()
                reader.beginArray()
                while (reader.hasNext()) {
                    list.add(readValue(reader))
                }
                reader.endArray()
                list
            }
            JsonToken.BOOLEAN -> reader.nextBoolean()
            JsonToken.NULL -> {
                reader.nextNull()
                null
            }
            // Every number is read as a Double, so 42 comes back as 42.0.
            JsonToken.NUMBER -> reader.nextDouble()
            JsonToken.STRING -> reader.nextString()
            else -> throw IllegalStateException("Invalid Token $token")
        }
    }

    /**
     * Writes one value, recursing into lists, arrays and maps. Values of any other type reach a
     * cast to String, which throws ClassCastException for non-strings.
     */
    fun writeValue(o : Any?,writer: JsonWriter) {
        when (o) {
            null -> writer.nullValue()
            is Number -> {
                // NaN and infinite values are written as 0.0
            var n: Any? = o
            if (o is Double) {
                n = if (o.isNaN() || o.isInfinite()) {
                    0.0
                } else {
                    o
                }
            }
            // A finite Float is written unchanged.
            if (o is Float) {
                if (o.isNaN() || o.isInfinite()) {
                    n = 0.0
                }
            }
            writer.value(n)
        }
            is Boolean -> writer.value(o)
            is List<*> -> {
                writer.beginArray()
                for (elem in o) {
                    writeValue(elem, writer)
                }
                writer.endArray()
            }
            is Map<*, *> -> writeMap(o as Map<String, Any?>, writer)
            is Array<*> -> {
                // Arrays are written as JSON arrays, the same way as lists.
                writer.beginArray()
                for (elem in o) {
                    writeValue(elem, writer)
                }
                writer.endArray()
            }
            else -> writer.value(o as String)
        }
    }

    fun writeMap(map : Map<String,Any?>,writer: JsonWriter) {
        writer.beginObject()
        for ((key, value) in map) {
            writer.name(key)
            writeValue(value, writer)
        }
        writer.endObject()
    }


}
