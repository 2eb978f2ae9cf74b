package ai.syvatra.sdk.analytics

import android.app.Activity
import android.app.Application
import android.content.pm.PackageInfo
import android.os.Bundle
import core.Analytics
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The first activity created tracks the application's lifecycle (installed or updated); each
 * activity started is tracked as a screen. The other callbacks track nothing.
 */
internal class AnalyticsActivityLifeCycleCallbacks(
    private val analytics: Analytics,
    packageInfo: PackageInfo
) : Application.ActivityLifecycleCallbacks {
    /**
     * getAndSet checks and sets in one step, so the lifecycle is tracked once even if two
     * activities are created concurrently.
     */
    private val trackedApplicationLifecycle = AtomicBoolean(false)

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (!trackedApplicationLifecycle.getAndSet(true)) analytics.trackApplicationLifecycle()
    }

    /**
     * Runs on every start, so returning to an activity tracks its screen again.
     */
    override fun onActivityStarted(activity: Activity) = analytics.trackActivityScreen(activity)

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}
