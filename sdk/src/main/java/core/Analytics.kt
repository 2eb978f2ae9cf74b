/*
 * Builds analytics events and sends them to registered integrations. Construction parses built-in
 * project settings and creates one PayloadUploader per integration factory. Each uploader is
 * backed by a disk queue or, if that fails, an in-memory queue, and construction also registers
 * activity lifecycle callbacks. track, screen and trackActivityScreen fill a PayloadBuilder.
 * process merges the shared analyticsContext with the per-call Options, builds the payload and
 * hands it to a MiddlewareRunner whose callback is a PayloadCallback over this object.
 * trackApplicationLifecycle keeps the last seen version and build in SharedPreferences named after
 * tag, which is how it tells installs from updates.
 */
package core

import ai.syvatra.sdk.Syvatra
import ai.syvatra.sdk.analytics.AnalyticsActivityLifeCycleCallbacks
import ai.syvatra.sdk.analytics.Options
import ai.syvatra.sdk.analytics.Traits
import ai.syvatra.sdk.internal.Properties
import ai.syvatra.sdk.internal.ValueMap
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageItemInfo
import android.content.pm.PackageManager
import android.os.Build
import integrations.AnalyticsContext
import integrations.IntegrationFactory
import integrations.Operation
import integrations.ProjectSettings
import app.upload.PayloadUploader
import app.upload.TraitsStorage
import util.TimestampDate
import queue.FileQueue
import queue.InMemoryQueue
import queue.Queue
import queue.QueueFile
import payloads.PayloadBuilder
import payloads.Integration
import payloads.ScreenBuilder
import payloads.TrackBuilder
import java.io.File
import java.io.IOException
import java.net.NetworkInterface
import java.util.Collections
import java.util.Date

internal class Analytics(
    private val context: Context,
    val writeKey: String,
    private val endpoint: String,
    private val tag: String,
    val factories: List<IntegrationFactory>,
    val analyticsContext: AnalyticsContext,
    private val defaultOptions: Options,
    private val sourceMiddleware: List<Any>,
    val destinationMiddleware: Map<String, List<*>>,
    val traitsCache: TraitsStorage
) {
    /**
     * Integrations keyed by factory key in registration order, which is the order
     * forEachIntegration runs them in.
     */
    val integrations: LinkedHashMap<String, Integration<*>> = LinkedHashMap()
    /**
     * One flag per integration key. The same map is passed by reference to every PayloadUploader,
     * and each entry is set to false once its integration is registered.
     */
    private val integrationFlags: LinkedHashMap<String, Boolean> = LinkedHashMap()
    val projectSettings: ProjectSettings

    init {
        // Built-in settings in the lenient name=value form that Json.fromJson reads, with writeKey
        // spliced in as the apiKey.
        val syvatraSettings = "{integrations={SyvaTra={apiKey=$writeKey}}, plan={track={__default={enabled=true, integrations={}}}, identify={__default={enabled=true}}, group={__default={enabled=true}}}, edgeFunction={}}"
        val projectSettingsMap = Json.fromJson(syvatraSettings)
        // The load time is stored alongside the parsed settings before ProjectSettings wraps them.
        projectSettingsMap["timestamp"] = System.currentTimeMillis()
        projectSettings = ProjectSettings(projectSettingsMap)

        if (!projectSettings.isEmpty()) {
            val integrationSettings: ValueMap? = projectSettings.getValueMap("integrations")
            for (factory in factories) {
                // When the settings hold no integrations, the factory is skipped and only a debug
                // line is logged.
                if (integrationSettings != null && integrationSettings.isNotEmpty()) {
                    val key = factory.key

                    integrationSettings.getValueMap(key)

                    // Each factory gets a disk-backed queue in the private syvatra-disk-queue
                    // directory, stored in a file named by tag.
                    val queue: Queue = try {
                        val dir = context.getDir("syvatra-disk-queue", Context.MODE_PRIVATE)
                        // Setup continues unless the directory is missing, cannot be created and
                        // is not a directory. That case throws and ends in the memory fallback
                        // below.
                        if (!(!dir.exists() && !dir.mkdir() && !dir.isDirectory)) {
                            val file = File(dir, tag)
                            // A queue file that cannot be opened is deleted and opened once more.
                            // If the delete fails, the IOException goes to the fallback.
                            val queueFile = try {
                                QueueFile(file)
                            } catch (e: IOException) {
                                if (!file.delete())
                                    throw IOException(
                                        "Could not create queue file $tag in $dir."
                                    )
                                QueueFile(file)
                            }
                            FileQueue(queueFile)
                        } else {
                            throw IOException("Could not create directory at $dir")
                        }
                    } catch (e: IOException) {
                        // Any IOException during disk setup yields an InMemoryQueue, so queued
                        // events then live only in process memory.
                        Syvatra.error(e, "Could not create disk queue. Falling back to memory queue.")
                        InMemoryQueue()
                    }

                    val syvatraIntegration = PayloadUploader(
                        context, writeKey, endpoint, integrationFlags,queue
                    )

                    // A factory key that appears twice replaces the earlier uploader in both maps.
                    this.integrations[key] = syvatraIntegration
                    this.integrationFlags[key] = false

                } else {
                    Syvatra.debug("Integration Settings are empty")
                }
            }

            // register for lifecycle callbacks
            val info = SdkUtils.getPackageInfo(context)
            val callbacks = AnalyticsActivityLifeCycleCallbacks(this, info)
            val application = context.applicationContext
            // Callbacks are registered only when the application context is an Application
            // instance.
            if (application is Application) {
                application.registerActivityLifecycleCallbacks(callbacks)
            }

        } else {
            // Empty settings stop construction with an AssertionError.
            throw AssertionError("ProjectSettings is empty!")
        }
    }

    /**
     * Sends Application Installed when no build was stored (read back as -1). Sends Application
     * Updated when the build differs: for example, a stored 41 and a current 42 give
     * previous_build "41". An equal build sends nothing. versionName must be non-null here.
     */
    fun trackApplicationLifecycle() {
        val info = SdkUtils.getPackageInfo(context)

        val version = info.versionName
        // API 28 and later use longVersionCode; older releases use the int versionCode.
        val build: Number = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode
        val preferences = context.getSharedPreferences("syvatra-sdk-$tag",Context.MODE_PRIVATE)
        val previousVersion = preferences.getString("version","null")
        val previousBuild = preferences.getInt("build",-1)
        if (previousBuild == -1) {
            // This is a new install or the user upgraded from a version without lifecycle tracking
            val properties = Properties()
            properties.putValue("version",version!!)
            properties.putValue("build",build)

            this.track("Application Installed", properties, null)
        } else if (build.toLong() != previousBuild.toLong()) {
            // The app was updated
            val properties = Properties()
            properties.putValue("version", version!!)
            // Unlike the install event, build values here are sent as strings.
            properties.putValue("build", build.toString())
            properties.putValue("previous_version", previousVersion!!)
            properties.putValue("previous_build",previousBuild.toString())

            this.track("Application Updated",properties,null)
        }
        // Stored after the event, so the next launch compares against this version and build.
        preferences.edit().putString("version", version).putInt("build", build.toInt()).apply()
    }

    fun track(event:String,properties : Properties?,options: Options?) {
        if (event.isEmpty()) {throw IllegalArgumentException("event must not be empty.")}
        var props = properties

        if (props == null) {
            props = Properties()
        }
        val timestamp = TimestampDate()

        val builder = TrackBuilder()
        builder.timestamp(timestamp)
        builder.event(event)
        // Properties are copied into a read-only map, so later changes to the caller's Properties
        // do not reach this payload. Nested values are still shared.
        builder.properties(Collections.unmodifiableMap(LinkedHashMap<String, Any?>(props)))
        process(builder,options)
    }

    /**
     * Throws on a null or empty name. Unlike track, the Properties object is passed on without
     * copying, and default options are always used.
     */
    fun screen(name: String?, properties: Properties? = null) {
        if (name.isNullOrEmpty()) {
            throw IllegalArgumentException("either category or name must be provided.")
        }
        val timestamp = TimestampDate()
        var _properties: Properties? = properties
        if (_properties == null) _properties = Properties()
        val builder = ScreenBuilder()
        builder.timestamp(timestamp)
        builder.name(name)
        builder.properties(_properties)
        process(builder, null)
    }

    /**
     * Runs the operation against each integration in insertion order, timing each call with
     * System.nanoTime and logging the duration at debug level.
     */
    fun forEachIntegration(operation: Operation) {
        for ((key, value) in integrations) {
            val start = System.nanoTime()
            operation.run(key, value, projectSettings)
            val end = System.nanoTime()
            val duration = end - start
            Syvatra.debug("Ran $key on integration $key in $duration ns.")
        }
    }

    /**
     * Reports the activity's manifest label as a screen name.
     */
    fun trackActivityScreen(activity: Activity) {
        val packageManager = activity.packageManager
        try {
            // API 33 and later need the ComponentInfoFlags overload. Both branches request
            // GET_META_DATA.
            val activityInfo: PackageItemInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getActivityInfo(activity.componentName,PackageManager.ComponentInfoFlags.of(PackageManager.GET_META_DATA.toLong()))
            } else {
                packageManager.getActivityInfo(
                    activity.componentName,
                    PackageManager.GET_META_DATA
                )
            }
            val activityLabel = activityInfo.loadLabel(packageManager)
            this.screen(activityLabel.toString())
        } catch (e: PackageManager.NameNotFoundException) {
            // The AssertionError is an Error, so the Exception handler below does not catch it.
            // Other failures, including those thrown by screen, are only logged.
            throw AssertionError("Activity not found: $e")
        } catch (e: Exception) {
            Syvatra.error(e, "Unable to track screen view for $activity")
        }
    }

    /**
     * Builds the payload from builder and options. A null options falls back to defaultOptions.
     */
    fun process(builder: PayloadBuilder, options: Options?) {
        var options = options
        if (options == null) options = defaultOptions

        // Creates a fresh context for each call: shared entries go in first, then
        // options.context(), which wins on equal keys. For example, an "ip" in both keeps the
        // options value. The shared analyticsContext is not modified here.
        val context =
            AnalyticsContext(java.util.LinkedHashMap(analyticsContext.size))
        context.putAll(analyticsContext)
        context.putAll(options.context())
        builder.context = context
        // anonymousId is read from the traits entry of this merged context.
        builder.anonymousId = context.getValueMap<Traits>("traits",Traits::class.java)?.anonymousId()

        val integrations = options.integrations()

        // Option integrations are added to any the builder already holds, replacing equal keys.
        if (builder.integrations == null) {
            builder.integrations = LinkedHashMap()
        }
        builder.integrations?.putAll(integrations)
        // Forces seconds, so BasePayload divides the timestamp's milliseconds by 1000.
        builder.timestampInSeconds = true

        val contextUserId : String? = (context.getValueMap<Traits>("traits", Traits::class.java))?.userId()
        val payloadUserId = builder.userId
        // A non-empty userId already on the builder takes precedence over the one in traits.
        if ((payloadUserId.isNullOrEmpty()) && !contextUserId.isNullOrEmpty()) {
            builder.userId = contextUserId
        }

        // Fallback for builders that set no timestamp; track and screen always set one.
        if (builder.timestamp == null) {
            val date = if (builder.timestampInSeconds) TimestampDate() else Date()
            builder.timestamp = date
        }

        val payload = builder.build(builder.timestamp,builder.context,builder.integrations,builder.userId,builder.anonymousId,builder.timestampInSeconds)

        Syvatra.verbose("Create payload $payload")

        // Source middleware receives the payload, with a PayloadCallback that fans it out to the
        // integrations.
        val runner = MiddlewareRunner(sourceMiddleware, PayloadCallback(this))
        runner.run(payload)
    }

    /** Stores the device's current non-loopback address in the analytics context under "ip". */
    fun putGeo() {
        // Takes the first address, across all interfaces in enumeration order, that is neither
        // loopback nor link-local. It is written into the shared analyticsContext, so later
        // process calls copy it. If none is found, the map is left unchanged.
        NetworkInterface.getNetworkInterfaces()?.asSequence()
            ?.flatMap { it.inetAddresses.asSequence() }
            ?.firstOrNull { !it.isLoopbackAddress && !it.isLinkLocalAddress }
            ?.let { analyticsContext["ip"] = it.hostAddress }
    }
}
