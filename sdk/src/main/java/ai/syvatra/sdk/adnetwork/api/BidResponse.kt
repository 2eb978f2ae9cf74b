/*
 * Describes a bid response that Gson builds from JSON: the top-level class maps the wire keys to
 * properties, nested types hold the "ext" object, and an enum decodes the "nbr" code. Each type is
 * marked Keep because Gson finds its fields by reflection.
 */
package ai.syvatra.sdk.adnetwork.api

import ai.syvatra.sdk.adnetwork.models.bid.SeatBid
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/** Every parameter has a default, so Gson builds it with the no-argument constructor and absent keys keep their defaults. */
@Keep
data class BidResponse(
    @SerializedName("id") val id: String = "",
    @SerializedName("seatbid") val seatBids: List<SeatBid>? = null,
    @SerializedName("bidid") val bidId: String? = null,
    @SerializedName("cur") val currency: String? = "USD",
    @SerializedName("customdata") val customData: String? = null,
    @SerializedName("nbr") val noBidReasonCode: NoBidReasonCode? = null,
    @SerializedName("ext") val extension: Extension? = null
) {

    /**
     * Every field is nullable with a null default, so a missing "ext" object or any missing
     * sub-key reads as null rather than failing.
     */
    @Keep
    data class Extension(
        @SerializedName("tmaxrequest") val timeMaxRequest: Int? = null,
        @SerializedName("responsetimemillis") val responseTimeMillis: ResponseTimeMillis? = null,
        @SerializedName("prebid") val preBid: PreBid? = null,
    ) {
        @Keep
        data class PreBid(
            @SerializedName("auctiontimestamp") val auctionTimeStamp: Long? = null,
        )

        /**
         * Only these three keys are read; Gson skips any other key inside this object because no
         * field matches it.
         */
        @Keep
        data class ResponseTimeMillis(
            @SerializedName("aicactus") val aicactus: Int? = null,
            @SerializedName("cache") val cache: Int? = null,
            @SerializedName("aicadn") val aicadn: Int? = null,
        )
    }

    /**
     * Gson matches enum constants by their serialized names, so each constant's name is its integer code.
     */
    @Keep
    enum class NoBidReasonCode(val value: Int) {
        /**
         * The value property repeats each serialized name as an Int, so code that compares codes
         * numerically gets the same number the JSON carried.
         */
        @SerializedName("0") UNKNOWN(0),
        @SerializedName("1") TECHNICAL(1),
        @SerializedName("2") INVALID(2),
        @SerializedName("3") KNOWN_WEB_SPIDER(3),
        @SerializedName("4") SUSPECTED_NO_HUMAN_TRAFFIC(4),
        @SerializedName("5") CLOUD_DATA_CENTER_PROXY(5),
        @SerializedName("6") UNSUPPORTED_DEVICE(6),
        @SerializedName("7") BLOCKED_PUBLISHER(7),
        @SerializedName("8") UNMATCHED_USER(8),
        @SerializedName("9") DAILY_READER_CAP_MET(9),
        /**
         * Gson turns an "nbr" value with no matching constant, such as 11, into a null
         * noBidReasonCode.
         */
        @SerializedName("10") DAILY_DOMAIN_CAP_MET(10)
    }
}
