/*
 * Lists the ad formats the SDK knows; banner is the only one.
 */
package adformat

import androidx.annotation.Keep

@Keep
enum class AdFormat {
    BANNER
}
