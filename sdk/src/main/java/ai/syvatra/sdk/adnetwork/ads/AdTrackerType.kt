/*
 * Three ad tracker types, with their names kept by @Keep when code is shrunk.
 */
package ai.syvatra.sdk.adnetwork.ads

import androidx.annotation.Keep

@Keep
enum class AdTrackerType {
    VIEWABLE,
    CLICKED,
    RENDERED
}
