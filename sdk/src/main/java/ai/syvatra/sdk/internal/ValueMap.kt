package ai.syvatra.sdk.internal

/**
 * A string-keyed map over a delegate map, with typed reads of its values.
 */
@Suppress("UNCHECKED_CAST")
open class ValueMap(map: Map<*, *> = LinkedHashMap<String, Any?>()) :
    MutableMap<String, Any?> by (map as MutableMap<String, Any?>) {

    open fun putValue(key: String, value: Any?): ValueMap {
        put(key, value)
        return this
    }

    /**
     * Null when the key is missing or holds a non-String; nothing is converted.
     */
    fun getString(key: String): String? = get(key) as? String

    fun getValueMap(key: String): ValueMap? = getValueMap(key, ValueMap::class.java)

    /** A plain map under the key is wrapped as [clazz], through its constructor from a map. */
    fun <T : ValueMap> getValueMap(key: String, clazz: Class<T>): T? {
        val value = get(key)
        return when {
            clazz.isInstance(value) -> value as T
            // [clazz] needs a public constructor taking a Map, or this throws. Each call wraps the
            // map anew.
            value is Map<*, *> -> clazz.getConstructor(Map::class.java).newInstance(value)
            else -> null
        }
    }
}
