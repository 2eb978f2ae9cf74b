/*
 * Reads the write key and an optional ad-network key from the app's manifest metadata, builds a
 * production Configuration from them, and returns the Syvatra instance after calling initAnalytics
 * on the calling thread. The full setup then runs on an IO coroutine, so create returns before
 * setup has finished, and its result is only logged. As an androidx.startup Initializer with no
 * dependencies, create hands straight to initializeSdk. A missing or empty write key makes
 * initialization throw instead of continuing without a key.
 */
package ai.syvatra.sdk

import ai.syvatra.sdk.internal.Configuration
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.startup.Initializer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class SyvatraInitializer : Initializer<Syvatra> {

    companion object {

        /**
         * The environment is always PRODUCTION here, and the ad-network key is passed on as given,
         * even when it is null.
         */
        fun configure(writeKey: String, writeKeyForAdNetwork: String?, builder: Configuration.Builder) {
            builder.apply {
                setEnvironment(Configuration.Environment.PRODUCTION)
                setWriteKey(writeKey)
                setWriteKeyForAdNetwork(writeKeyForAdNetwork)
            }
        }

        internal fun initializeSdk(context: Context): Syvatra {

            // runCatching followed by getOrThrow rethrows any failure unchanged, such as the
            // require failure below or a package lookup error, so startup fails loudly.
            val (writeKey, writeKeyForAdNetwork) = runCatching {
                // API 33 and above needs the ApplicationInfoFlags overload; older levels use the
                // int-flag overload. GET_META_DATA is what fills metaData.
                val appInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.packageManager.getApplicationInfo(
                        context.packageName, PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                    )
                } else {
                    @Suppress("Deprecation") context.packageManager.getApplicationInfo(
                        context.packageName, PackageManager.GET_META_DATA
                    )
                }
                val metaData = appInfo.metaData
                val writeKey = metaData.getString("ai.syvatra.sdk.WRITE_KEY")
                // An absent or empty key throws IllegalArgumentException carrying the banner
                // message.
                require(!writeKey.isNullOrEmpty()) {
                    """
    ******************************************************************************
    * The Syvatra SDK was initialized incorrectly. Clients should follow the     *
    * instructions here:                                                         *
    * to add a valid Write Key inside the AndroidManifest.                       *
    ******************************************************************************"""
                }
                // The ad-network key is optional, so the second value of the pair may be null.
                return@runCatching Pair(writeKey, metaData.getString("ai.syvatra.sdk.WRITE_KEY_ADNETWORK"))
            }.getOrThrow()

            val configuration = Configuration.Builder().apply { configure(writeKey, writeKeyForAdNetwork, this) }.build()

            val syvatra = Syvatra.getInstance(context)

            syvatra.initAnalytics(writeKey, configuration.environment)

            // A new scope is made on each call and cancelled once setup has been logged, so the
            // instance is returned without waiting for setup.
            CoroutineScope(Dispatchers.IO).launch {
                Syvatra.setup(context, configuration).apply {
                    if (this is SyvatraSetupResult.Error) {
                        Syvatra.error(IllegalStateException(), this.error)
                    } else {
                        Syvatra.info("Setup Syvatra Universal SDK has done")
                    }
                }
                cancel("Close GlobalScope")
            }

            return syvatra
        }
    }

    override fun create(context: Context): Syvatra {
        return initializeSdk(context)
    }

    /**
     * An empty list means this initializer runs without waiting for any other startup initializer.
     */
    override fun dependencies(): MutableList<Class<out Initializer<*>>> {
        return mutableListOf()
    }

}
