/*
 * Ad request holding an optional context map. Each instance gets a fresh random UUID id, whether
 * it is built directly or through Builder.
 */
package ai.syvatra.sdk.adnetwork.ads

import androidx.annotation.Keep
import java.util.UUID

@Keep
class AdRequest(val context: Map<String, Any>?) {

    companion object

    val id: String = UUID.randomUUID().toString()

    private constructor(builder: Builder) : this(builder.context)

    @Keep
    class Builder {
        var context: Map<String, Any>? = null

        fun build(): AdRequest {
            return AdRequest(this)
        }
    }

}
