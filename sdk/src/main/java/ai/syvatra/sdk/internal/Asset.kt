package ai.syvatra.sdk.internal

import androidx.annotation.Keep

/** An asset of an inventory's metadata, read by Gson. */
@Keep
class Asset
