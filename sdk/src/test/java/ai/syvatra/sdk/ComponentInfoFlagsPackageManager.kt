package ai.syvatra.sdk

import android.app.ApplicationPackageManager
import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * Robolectric's package manager answers getActivityInfo with int flags only: this answers the
 * ComponentInfoFlags form, which Android 13 and later take, the same way.
 */
@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class ComponentInfoFlagsPackageManager : ShadowApplicationPackageManager() {
    /**
     * Calling toInt keeps only the low 32 bits of the long flags.
     */
    @Implementation
    protected fun getActivityInfo(component: ComponentName, flags: PackageManager.ComponentInfoFlags): ActivityInfo =
        getActivityInfo(component, flags.value.toInt())
}
