package ai.syvatra.sdk

import ai.syvatra.sdk.analytics.Options
import ai.syvatra.sdk.analytics.Traits
import ai.syvatra.sdk.internal.Configuration
import ai.syvatra.sdk.internal.Properties

import android.app.Application
import android.content.Context

import androidx.annotation.Keep

import util.Logger
import util.SingletonHolder
import util.TimestampDate

import core.Analytics
import core.SdkUtils

import model.IdentifyPayloadBuilder

import app.upload.PayloadUploader
import app.upload.TraitsStorage
import integrations.AnalyticsContext
import integrations.IntegrationFactory

import java.util.Collections
import java.util.LinkedHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Keep
public class Syvatra(private val context: Context) {

    private lateinit var analytics: Analytics

    internal lateinit var environment: Configuration.Environment

    init {
        // Checked at construction, so with() throws IllegalArgumentException when the app lacks
        // the INTERNET permission.
        require(SdkUtils.hasPermission(context, "android.permission.INTERNET", 0)) { "INTERNET permission is required." }
    }

    /**
     * Every public call goes through here, so using the SDK before setup throws
     * IllegalStateException instead of an uninitialized-property error.
     */
    private fun requireAnalytics(): Analytics {
        if (this.isAnalyticsInitialized()) {
            return this.analytics
        } else {
            throw IllegalStateException("SyvatraUniversalSDK hasn't initialized yet")
        }
    }

    /**
     * Track an event
     *
     * @param event The name of the event.
     *
     * @param properties The properties associated with the event (for example, { "price": 25.00 }).
     *
     * @param options The options applied to the event.
     */
    public fun track(event: String, properties: Properties? = null, options: Options? = null) {
        this.requireAnalytics().track(event, properties, options)
    }

    /**
     * Tie a user to their actions and record traits about them.
     *
     * @param userId The user’s ID after they are logged in, or a session ID if the user has not
     * logged in yet. Only pass an empty string if you specify the traits parameter.
     *
     * @param traits The traits to record about the user.
     *
     * @param options The options applied to the identify event.
     */
    public fun identify(userId: String, traits: Traits? = null, options: Options? = null) {
        val analytics = this.requireAnalytics()
        // An empty userId is accepted only when at least one trait is supplied; both empty or null
        // fails with IllegalArgumentException.
        require(userId.isNotEmpty() || !traits.isNullOrEmpty()) { "Either userId or some traits must be provided." }

        val timestamp = TimestampDate()
        val identifyTraits = analytics.traitsCache.getTraits() as Traits?
        if (null != identifyTraits) {
            identifyTraits.putUserId(userId)
            if (traits != null) identifyTraits.putAll(traits)
            analytics.traitsCache.saveTraits(identifyTraits)
            analytics.analyticsContext.setTraits(identifyTraits)
        }
        val builder = IdentifyPayloadBuilder().apply {
            this.timestamp = timestamp
            // The cache was either updated above or, if empty, left as is; the !! assumes
            // initAnalytics has already stored a traits object under this write key.
            val cachedTraits = analytics.traitsCache.getTraits()!!
            // A copy wrapped as unmodifiable, so later changes to the cached traits do not alter
            // the payload already queued.
            this.traits = Collections.unmodifiableMap(LinkedHashMap(cachedTraits))
        }
        analytics.process(builder, options)
    }

    /**
     * Record whenever a user sees a screen in your mobile app.
     *
     * @param name The name of the screen.
     *
     * @param properties The properties associated with the screen.
     */
    public fun screen(name: String, properties: Properties? = null) {
        requireAnalytics().screen(name, properties)
    }

    /** Asks every cached Syvatra integration to flush its queued events. */
    public fun performFlush() {
        val analytics = requireAnalytics()
        // Only integrations already cached under a factory's key and of type PayloadUploader
        // are flushed; others are skipped silently.
        for (factory: IntegrationFactory in analytics.factories) {
            val cachedIntegration = analytics.integrations[factory.key];
            if (cachedIntegration is PayloadUploader) cachedIntegration.flush()
        }
    }

    internal fun initAnalytics(writeKey: String, environment: Configuration.Environment) {
        val context = this.context
        val endpoint = environment.batchEndpoint
        // The cast requires the application context to be an Application, which holds for a normal
        // Android app process.
        val app = context.applicationContext as Application
        val factories: MutableList<IntegrationFactory> = mutableListOf()
        val options = Options().apply {
            for ((key, value) in integrations()) {
                // Boolean values are kept as given; any other value type enables that integration.
                if (value is Boolean) setIntegration(key, value)
                else setIntegration(key, true)
            }
        }

        val persistedTraits = TraitsStorage(app, writeKey)

        // The stored traits are kept; a fresh Traits.create() is stored only when the key is absent
        // from preferences or nothing can be read back, so the read on the next line is never null.
        if (!persistedTraits.preferences.contains(persistedTraits.key) || persistedTraits.getTraits() == null)
            persistedTraits.saveTraits(Traits.create())
        val traits = persistedTraits.getTraits() as Traits

        val analyticsContext = AnalyticsContext.create(app, traits)

        // Collect the advertising ID on a background thread if the dependency is included
        try {
            // Probing by name keeps the ads identifier dependency optional; the collection runs on
            // the IO dispatcher only when the class can be loaded.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
            CoroutineScope(Dispatchers.IO).launch {
                analyticsContext.collectAdvertisingId(context)
            }
        } catch (_: ClassNotFoundException) {
            debug(
                "Not collecting advertising ID because com.google.android.gms.ads.identifier.AdvertisingIdClient was not found on the classpath."
            )
        }

        // PayloadUploader.FACTORY is the only factory registered, so performFlush can reach
        // at most that integration.
        factories.add(PayloadUploader.FACTORY)

        this.analytics = Analytics(
            context,
            writeKey,
            endpoint,
            writeKey,
            factories,
            analyticsContext,
            options,
            mutableListOf(),
            mapOf(),
            persistedTraits
        )
    }

    private fun isAnalyticsInitialized(): Boolean {
        return this::analytics.isInitialized
    }

    @Keep
    public companion object : SingletonHolder<Syvatra, Context>(SyvatraConstructor.instance) {

        private val logger: Logger = Logger()

        public fun track(
            context: Context,
            event: String,
            properties: Properties? = null,
            options: Options? = null
        ) {
            with(context).track(event, properties, options)
        }

        public fun identify(
            context: Context,
            userId: String,
            traits: Traits? = null,
            options: Options? = null
        ) {
            with(context).identify(userId, traits, options)
        }

        public fun screen(context: Context, name: String, properties: Properties? = null) {
            with(context).screen(name, properties)
        }

        public fun performFlush(context: Context) {
            with(context).performFlush()
        }

        /**
         * Returns the instance kept by SingletonHolder, so every static helper shares one
         * Syvatra.
         */
        public fun with(context: Context): Syvatra {
            return getInstance(context)
        }

        public fun setup(context: Context, configuration: Configuration): SyvatraSetupResult<Syvatra> {
            val syvatra = with(context)
            // Environment is assigned before the write key is checked, so a failed setup still
            // leaves it set on the shared instance.
            syvatra.environment = configuration.environment
            val writeKey: String = configuration.writeKey
            when {
                writeKey.isEmpty() -> {
                    throw IllegalStateException("Couldn't start SyvatraSDK without writeKey.")
                }
            }
            // A second setup call does not rebuild Analytics; it only calls putGeo on the existing
            // instance, and the new write key is not applied.
            if(!syvatra.isAnalyticsInitialized())
                syvatra.initAnalytics(writeKey, configuration.environment)
            else{
                // Already initialized: refresh the public IP stored in the analytics context
                syvatra.analytics.putGeo()
            }
            return SyvatraSetupResult.Success(syvatra)
        }

        internal fun debug(format: String, vararg args: Any?) {
            // The vararg array is passed as a single argument, not spread into the logger's
            // parameters.
            logger.logDebug(format, args)
        }

        @Suppress("SameParameterValue")
        internal fun info(format: String, vararg args: Any?) {
            logger.logInfo(format, args)
        }

        internal fun verbose(format: String, vararg args: Any?) {
            logger.logVerbose(format, args)
        }

        internal fun error(error: Throwable, format: String, vararg args: Any?) {
            logger.logError(error, format, args)
        }
    }
}
