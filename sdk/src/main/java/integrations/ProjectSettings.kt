package integrations

import ai.syvatra.sdk.internal.ValueMap

/** The project's settings, parsed. */
class ProjectSettings(map: Map<*, *>) : ValueMap(map)
