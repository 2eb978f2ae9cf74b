package integrations

/** Names an integration: its key in the project settings and among Analytics' integrations. */
interface IntegrationFactory {
    val key: String
}
