/*
 * Builds the context map that each payload carries and can later add the advertising ID to it.
 * create fills a fresh map with the traits and with app, device and OS sections taken from the
 * package info and android.os.Build at call time. collectAdvertisingId then writes into the device
 * section that create stored. Google's identifier library is reached only by reflection, so it is
 * needed only at run time, and any failure there is logged, not thrown.
 */
package integrations

import ai.syvatra.sdk.Syvatra
import ai.syvatra.sdk.analytics.Traits
import ai.syvatra.sdk.internal.ValueMap
import android.content.Context
import android.os.Build
import core.SdkUtils

/**
 * The context sent with every payload: the user's traits and the app, device and OS details.
 */
class AnalyticsContext(map: MutableMap<String, Any?>) : ValueMap(map) {

    /**
     * Stores the Traits object itself, so later changes to those traits show in this context.
     */
    fun setTraits(traits: Traits) {
        put("traits", traits)
    }

    /**
     * Reads the advertising ID through Google's AdvertisingIdClient, found by name, and puts it
     * under device.advertisingId unless the user limits ad tracking.
     */
    fun collectAdvertisingId(context: Context) {
        try {
            val client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
            // The method is static, so the receiver is null; the !! turns a null answer into an
            // exception that the catch below logs.
            val info = client.getMethod("getAdvertisingIdInfo", Context::class.java).invoke(null, context)!!
            // invoke returns a boxed Any?, so only a true answer stops here; false or null goes on
            // to collect the ID.
            if (info.javaClass.getMethod("isLimitAdTrackingEnabled").invoke(info) == true) {
                Syvatra.debug("Not collecting advertising ID because the user limits ad tracking.")
                return
            }
            // A context with no device entry throws here, and the catch only logs it.
            getValueMap("device")!!["advertisingId"] = info.javaClass.getMethod("getId").invoke(info)
        } catch (e: Exception) {
            Syvatra.error(e, "Unable to collect advertising ID.")
        }
    }

    companion object {
        fun create(context: Context, traits: Traits): AnalyticsContext {
            val packageInfo = SdkUtils.getPackageInfo(context)
            return AnalyticsContext(LinkedHashMap()).apply {
                setTraits(traits)
                // build is longVersionCode as a string, so code 2 is sent as "2"; name is null
                // when the package info has no applicationInfo.
                put("app", linkedMapOf(
                    "name" to packageInfo.applicationInfo?.loadLabel(context.packageManager)?.toString(),
                    "version" to packageInfo.versionName,
                    "namespace" to packageInfo.packageName,
                    "build" to packageInfo.longVersionCode.toString()
                ))
                // Stored as a ValueMap, so getValueMap in collectAdvertisingId returns this same
                // map and the ID lands in it.
                put("device", ValueMap(linkedMapOf<String, Any?>(
                    "manufacturer" to Build.MANUFACTURER,
                    "model" to Build.MODEL,
                    "name" to Build.DEVICE
                )))
                put("os", linkedMapOf("name" to "Android", "version" to Build.VERSION.RELEASE))
            }
        }
    }
}
