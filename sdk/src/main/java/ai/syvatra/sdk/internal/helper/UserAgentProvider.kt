/*
 * Builds one user-agent string from the host app's package name and version plus the device's OS
 * release, locale, model and build ID.
 */
package ai.syvatra.sdk.internal.helper

import android.content.Context
import android.os.Build
import core.SdkUtils
import java.util.Locale

class UserAgentProvider(private val context: Context) {

  fun getUserAgent(): String {
    val packageInfo = SdkUtils.getPackageInfo(context)
    val bundleIdentifier = packageInfo.packageName ?: "UNKNOWN"
    val appVersion = packageInfo.versionName ?: "UNKNOWN"
    val sdkVersion = "1.0.2"
    val systemVersion = Build.VERSION.RELEASE
    val locale = Locale.getDefault()
    val deviceModel = Build.MODEL
    val build = Build.ID
    // An empty locale country leaves a bare trailing hyphen, giving something like en- in place of
    // en-US.
    return "$bundleIdentifier/$appVersion SyvatraUniversalSDK/$sdkVersion (Linux; U; Android $systemVersion; ${locale.language}-${locale.country}; $deviceModel Build/$build)"
  }

  companion object
}
