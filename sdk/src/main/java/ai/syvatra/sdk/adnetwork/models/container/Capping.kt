/*
 * Gson fills this from a container's capping JSON object: an Int under blacklist plus one Int each
 * under second, minute, hour and day.
 */
package ai.syvatra.sdk.adnetwork.models.container

import com.google.gson.annotations.SerializedName

data class Capping(
    @SerializedName("blacklist")
    private val isBlacklist: Int,
    @SerializedName("second")
    private val second: Int,
    @SerializedName("minute")
    private val minute: Int,
    @SerializedName("hour")
    private val hour: Int,
    @SerializedName("day")
    private val day: Int
)
