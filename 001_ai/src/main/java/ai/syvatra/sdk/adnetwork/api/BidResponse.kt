package ai.syvatra.sdk.adnetwork.api

import ai.syvatra.sdk.adnetwork.models.bid.SeatBid
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class BidResponse(
    @SerializedName("id") val id: String,
    @SerializedName("seatbid") val seatBids: List<SeatBid>? = null,
    @SerializedName("bidid") val bidId: String? = null,
    @SerializedName("cur") val currency: String? = "USD",
    @SerializedName("customdata") val customData: String? = null,
    @SerializedName("nbr") val noBidReasonCode: NoBidReasonCode? = null,
    @SerializedName("ext") val extension: Extension? = null
) {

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

        @Keep
        data class ResponseTimeMillis(
            @SerializedName("aicactus") val aicactus: Int? = null,
            @SerializedName("cache") val cache: Int? = null,
            @SerializedName("aicadn") val aicadn: Int? = null,
        )
    }

    /**
     * Gson's default enum handling matches constant names, not value, so the integer code here is
     * not what it matches against.
     */
    @Keep
    enum class NoBidReasonCode(val value: Int) {
        UNKNOWN(0),
        TECHNICAL(1),
        INVALID(2),
        KNOWN_WEB_SPIDER(3),
        SUSPECTED_NO_HUMAN_TRAFFIC(4),
        CLOUD_DATA_CENTER_PROXY(5),
        UNSUPPORTED_DEVICE(6),
        BLOCKED_PUBLISHER(7),
        UNMATCHED_USER(8),
        DAILY_READER_CAP_MET(9),
        DAILY_DOMAIN_CAP_MET(10)
    }
}
