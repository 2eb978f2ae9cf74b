/*
 * Models one ad inventory slot as Gson reads it: pricing, format and position, optional default
 * ads, its demand-side platforms and a tracker template, with creative constraints in the nested
 * Metadata. Gson sets these fields by reflection. @Keep on each class stops the shrinker from
 * removing or renaming the classes and members it reaches.
 */
package ai.syvatra.sdk.adnetwork.models.container

import ai.syvatra.sdk.adnetwork.api.BidResponse
import ai.syvatra.sdk.internal.Asset

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

/** Every parameter has a default, so Gson builds it with the no-argument constructor and absent keys keep their defaults. */
@Keep
data class Inventory(
    val id: Int = 0,
    val metadata: Metadata = Metadata()
) {
    @SerializedName("name")
    var name: String? = null

    /**
     * Nullable with a 0f default, so an absent key leaves 0f, but an explicit JSON null sets null,
     * and readers must handle both cases.
     */
    @SerializedName("cpm")
    internal var cpm: Float? = 0f

    /**
     * Inferred as a non-null Float that starts at 0f.
     */
    @SerializedName("floor_price")
    internal var floorPrice = 0f


    @SerializedName("format")
    var format: String? = null

    @SerializedName("position_id")
    var positionId: Int? = null

    @SerializedName("merge")
    internal var merge: String? = null

    @SerializedName("ads_default")
    internal var defaultAds: BidResponse? = null

    @SerializedName("status")
    internal var status: String? = null

    @SerializedName("type")
    var type: String? = null

    /**
     * Entries compare by DemandSidePlatform id only.
     */
    @SerializedName("dsps")
    internal var platforms: List<DemandSidePlatform>? = null

    @SerializedName("click_rate")
    var clickRate: Int? = null

    @SerializedName("fill_rate")
    var fillRate: Int? = null

    @SerializedName("tracker_template")
    internal var trackerTemplate: TrackerTemplate? = null

    /**
     * id is a required constructor parameter with no default and no SerializedName, so it maps to
     * the JSON key id.
     */
    @Keep
    data class TrackerTemplate(
        val id: String
    ) {
        @SerializedName("code")
        var code: String? = null

        @SerializedName("type")
        var type: String? = null

        @SerializedName("click_url")
        var clickUrl: String? = null

        @SerializedName("name")
        var name: String? = null

        @SerializedName("price")
        var price: Int? = null


        @SerializedName("click_image")
        var clickImage: String? = null
    }

    @Keep
    class Metadata {
        /**
         * width and height are non-null Ints that stay 0 when their keys are absent.
         */
        @SerializedName("width")
        var width: Int = 0

        @SerializedName("height")
        var height: Int = 0

        @SerializedName("mines")
        var mines: List<String>? = null

        @SerializedName("linearity")
        var linearity: Int? = null

        @SerializedName("skip_min")
        var skipMin: Int? = null

        @SerializedName("skip_after")
        var skipAfter: Int? = null

        @SerializedName("start_delay")
        var startDelay: Int? = null

        @SerializedName("min_bitrate")
        var minBitrate: Int? = null

        @SerializedName("max_bitrate")
        var maxBitrate: Int? = null

        @SerializedName("min_duration")
        var minDuration: Int? = null

        @SerializedName("max_duration")
        var maxDuration: Int? = null

        @SerializedName("protocols")
        var protocols: List<Int>? = null

        /**
         * Declared val, yet Gson still assigns it through reflection when the assets key is
         * present.
         */
        @SerializedName("assets")
        val assets: List<Asset>? = null


        @SerializedName("background_color")
        var backgroundColor: String? = null

        @SerializedName("extension")
        var extension: String? = null

        /**
         * skip and loop start at 0 rather than null, unlike the other optional Ints here, but an
         * explicit JSON null still overrides them.
         */
        @SerializedName("skip")
        var skip: Int? = 0

        @SerializedName("loop")
        var loop: Int? = 0

        @SerializedName("pass_back")
        var passBack: String? = null

        @SerializedName("responsive")
        var responsive: Boolean? = null

    }
}
