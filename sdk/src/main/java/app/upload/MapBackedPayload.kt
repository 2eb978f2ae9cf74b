package app.upload

import ai.syvatra.sdk.internal.ValueMap

/**
 * Wraps an untyped map so it can be used as a ValueMap.
 */
class MapBackedPayload(map: Map<*, *>) : ValueMap(map)
