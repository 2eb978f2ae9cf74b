package ai.syvatra.sdk.internal

import androidx.annotation.Keep

/**
 * Central configuration class for the SDK.
 *
 * This class holds the write keys for Analytics and Ad Network and the target environment
 * (Test, Staging, Production), which provides the service endpoints.
 *
 * Use the [Builder] to create instances of this class:
 * ```java
 * Configuration config = new Configuration.Builder()
 *     .setWriteKey("YOUR_WRITE_KEY")
 *     .setWriteKeyForAdNetwork("AD_NETWORK_WRITE_KEY")
 *     .setEnvironment(Configuration.Environment.PRODUCTION)
 *     .build();
 * ```
 *
 * @property writeKey The write key for Analytics services.
 * @property writeKeyForAdNetwork The write key specifically for Ad Network functionality.
 * @property environment The environment configuration (Test, Staging, Production).
 */
@Keep
class Configuration private constructor(
    val writeKey: String,
    val writeKeyForAdNetwork: String?,
    val environment: Environment
) {

    @Keep
    companion object ConfigurationCompanion

    /**
     * Builder class for constructing [Configuration] instances.
     *
     * This builder provides a fluent interface for setting up the configuration:
     * - Method chaining: Returns the builder instance for chaining
     * - Default values: an empty write key, no Ad Network write key and the Production environment
     *
     * Example usage:
     * ```java
     * Configuration config = new Configuration.Builder()
     *     .setWriteKey("your_analytics_write_key")
     *     .setWriteKeyForAdNetwork("your_ad_network_write_key")
     *     .setEnvironment(Configuration.Environment.PRODUCTION)
     *     .build();
     * ```
     */
    @Keep
    class Builder {

        /**
         * The default is an empty string rather than null, and build() applies no check, so a
         * Configuration can be created without any Analytics write key.
         */
        private var writeKey: String = ""
        /**
         * Null stays the value until setWriteKeyForAdNetwork is called, and passing null again
         * clears a key set earlier.
         */
        private var writeKeyForAdNetwork: String? = null

        /**
         * PRODUCTION is the default, so a builder that never calls setEnvironment talks to the
         * live hosts.
         */
        private var environment: Environment = Environment.PRODUCTION

        /**
         * Sets the write key for Analytics services.
         *
         * @param value Your Analytics write key
         * @return This [Builder] instance for method chaining
         */
        fun setWriteKey(value: String) = apply {
            // Each setter replaces the earlier value, so when one is called twice, the last call
            // wins.
            this.writeKey = value
        }

        /**
         * Sets the write key specifically for Ad Network functionality.
         *
         * @param value Your Ad Network write key (optional)
         * @return This [Builder] instance for method chaining
         */
        fun setWriteKeyForAdNetwork(value: String?) = apply {
            this.writeKeyForAdNetwork = value
        }

        /**
         * Sets the target environment for the services.
         * Determines which endpoints the SDK will connect to.
         *
         * @param environment The target environment (Test, Staging, Production)
         * @return This [Builder] instance for method chaining
         */
        fun setEnvironment(environment: Environment) = apply {
            this.environment = environment
        }

        /**
         * Builds and returns a [Configuration] instance with the specified settings.
         *
         * @return A new [Configuration] instance
         */
        fun build() = Configuration(writeKey, writeKeyForAdNetwork, environment)
    }

    /**
     * Enumeration of available service environments.
     * 
     * Each environment points to different endpoints:
     * - **TEST**: Development and testing with test endpoints
     * - **STAGING**: Pre-production environment for validation
     * - **PRODUCTION**: Live production environment
     *
     * @param prefix Subdomain prefix for the environment (test-, dev-, or empty for production)
     */
    @Keep
    enum class Environment(private val prefix: String) {
        TEST("test-"),
        STAGING("dev-"),
        /**
         * The empty prefix makes the production hosts the bare "tag." subdomain of BASE_DOMAIN.
         */
        PRODUCTION("");

        @Keep
        companion object EnvironmentCompanion {

            /** Base domain for all services */
            const val BASE_DOMAIN = "sdk-vendor.example"

            /** Subdomain for ad network services */
            const val AD_NETWORK_SUB_BASE_DOMAIN = "adnetwork-core"

            /** Subdomain for analytics/tag services */
            const val ANALYTICS_SUB_BASE_DOMAIN = "tags"

            /** API version used in endpoint URLs */
            const val API_VERSION = "v1"
        }

        /** Internal tag endpoint for this environment */
        private val tagsEndpoint: String get() = StringBuilder().apply {
            // Getters, not initializers: the enum's constants are built before its companion, whose
            // constants these read.
            append("https://")
            append(prefix)
            append("tag.")
            append(BASE_DOMAIN)
        }.toString()

        /** Endpoint for container initialization */
        val initContainerEndpoint: String get() = StringBuilder().apply {
            append("https://")
            append(prefix)
            append("tag.")
            append(BASE_DOMAIN)
        }.toString()

        /** Endpoint for sending batches */
        val batchEndpoint: String get() = "$tagsEndpoint/$API_VERSION/b"

    }

}
