package integrations

import payloads.Integration

/** Work done on each integration in turn. */
interface Operation {
    fun run(key: String, integration: Integration<*>, projectSettings: ProjectSettings)
}
