/*
 * Ad dimensions in density-independent units, which BaseAdView multiplies by display density.
 * Presets are shared instances, and custom banners accept any width and height.
 */
package ai.syvatra.sdk.adnetwork.ads

import androidx.annotation.Keep

@Keep
class AdSize private constructor(val width: Int, val height: Int) {

    @Keep
    companion object {

        val BANNER = AdSize(320, 50)

        val FULL_BANNER = AdSize(468, 60)

        val LARGE_BANNER = AdSize(320, 100)

        val RECTANGLE = AdSize(250, 250)

        val MEDIUM_RECTANGLE = AdSize(300, 250)

        val VIDEO = AdSize(480, 360)

        fun forCustomBanner(width: Int, height: Int) = AdSize(width, height)
    }

}
