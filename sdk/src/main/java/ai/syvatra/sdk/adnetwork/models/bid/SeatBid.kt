package ai.syvatra.sdk.adnetwork.models.bid

import androidx.annotation.Keep

/** A seat's bids in a bid response, read by Gson. */
@Keep
class SeatBid
