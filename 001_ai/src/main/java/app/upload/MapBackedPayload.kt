package app.upload

import ai.syvatra.sdk.internal.MapWrapper

/**
 * Wraps an untyped map so it can be used as a MapWrapper.
 */
class MapBackedPayload(map: Map<*, *>) : MapWrapper(map)
