/*
 * Models one container as Gson reads it. The constructor fields hold its core block, its
 * inventories, its optional demand-side platforms and its capping. The mutable fields below take
 * optional descriptive keys. The nested Core groups the url, type, name and domain strings.
 */
package ai.syvatra.sdk.adnetwork.models.container

import com.google.gson.annotations.SerializedName

data class Container(
    @SerializedName("id")
    private val id: Int,
    @SerializedName("core")
    private val core: Core,
    @SerializedName("inventories")
    private val inventories: List<Inventory>,
    @SerializedName("dsps")
    private val platforms: List<DemandSidePlatform>?,
    @SerializedName("capping")
    private val capping: Capping
) {
    @SerializedName("name")
    private var name: String? = null

    @SerializedName("publisher_id")
    private var publisherId: String? = null

    @SerializedName("status")
    private var status: String? = null

    @SerializedName("url")
    private var url: String? = null

    /**
     * With no SerializedName, Gson matches this field by its own name, so it reads the JSON key
     * configurationID.
     */
    private var configurationID: String? = null

    data class Core(
        @SerializedName("url")
        private val url: String,
        @SerializedName("type")
        private val type: String,
        @SerializedName("name")
        private val name: String,
        @SerializedName("domain")
        private val domain: String,
    )
}
