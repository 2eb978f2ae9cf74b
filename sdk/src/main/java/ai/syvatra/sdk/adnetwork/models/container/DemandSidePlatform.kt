/*
 * Describes one demand-side platform parsed by Gson, with a credential, a bidding URL and Int
 * flags for direct deal and header bidding, and it takes its identity from id alone.
 */
package ai.syvatra.sdk.adnetwork.models.container

import com.google.gson.annotations.SerializedName

/**
 * id has no SerializedName, so Gson reads it from the JSON key id.
 */
class DemandSidePlatform(private val id: String) {
    class Credential {
        @SerializedName("apiKey")
        private var apiKey: String? = null
    }

    @SerializedName("name")
    private var name: String? = null

    @SerializedName("credential")
    private var credential: Credential? = null

    @SerializedName("domain")
    private var domain: String? = null

    @SerializedName("status")
    private var status: String? = null

    @SerializedName("bidding_url")
    private var url: String? = null

    @SerializedName("direct_deal")
    private var directDeal: Int = 0

    @SerializedName("header_bidding")
    private var headerBidding: Int = 0

    override fun toString(): String {
        return "DemandSidePlatform(id=$id)"
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * equals, hashCode and toString use only id, so two entries with the same id but different
     * names or URLs compare equal, and a set keeps just one of them.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DemandSidePlatform) return false
        return id == other.id
    }

}
