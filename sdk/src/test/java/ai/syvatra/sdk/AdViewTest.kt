/*
 * Tests the ad view's inflation, measuring and drawing, Gson reading of bid responses, inventories
 * and containers, and the ids of ad requests. Drawing is checked through a canvas that only
 * records the titles and rectangles it is given, after layOut has measured and laid out the view
 * at its own chosen size. The JSON tests feed small literal documents and compare the parsed
 * fields.
 */
package ai.syvatra.sdk

import ai.syvatra.sdk.adnetwork.ads.AdRequest
import ai.syvatra.sdk.adnetwork.ads.AdSize
import ai.syvatra.sdk.adnetwork.api.BidResponse
import ai.syvatra.sdk.adnetwork.models.container.Container
import ai.syvatra.sdk.adnetwork.models.container.Inventory
import android.graphics.Canvas
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View.MeasureSpec
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class AdViewTest : HostTest() {

    /** What the ad view draws: its title and the rectangles of its border. */
    private class Drawn : Canvas() {
        /**
         * Filled in draw order, so a test compares the exact list of titles drawn.
         */
        val texts = mutableListOf<String>()
        /**
         * Each rectangle as left, top, right, bottom.
         */
        val rects = mutableListOf<List<Float>>()
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            texts += text
        }
        override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
            rects += listOf(left, top, right, bottom)
        }
    }

    /**
     * UNSPECIFIED specs let the view choose its own size; it is then laid out from the origin at
     * that size and drawn onto a fresh recording canvas.
     */
    private fun TestAdView.layOut(): Drawn {
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        layout(0, 0, measuredWidth, measuredHeight)
        return Drawn().also { draw(it) }
    }

    @Test
    fun anInflatedAdViewTakesItsUnitAndSize() {
        // The layout is looked up by name at run time; its attributes are expected to give unit 42
        // and the medium rectangle size.
        val layout = app.resources.getIdentifier("ad_view", "layout", app.packageName)
        val view = LayoutInflater.from(app).inflate(layout, null) as TestAdView
        assertEquals(42, view.unitId)
        assertEquals(AdSize.MEDIUM_RECTANGLE, view.size)
        val drawn = view.layOut()
        assertEquals(listOf(300, 250), listOf(view.measuredWidth, view.measuredHeight))
        // The first child is measured at the same 300 by 250 as the view.
        assertEquals(listOf(300, 250), view.getChildAt(0).let { listOf(it.measuredWidth, it.measuredHeight) })
        assertEquals(listOf("Ads by Syvatra"), drawn.texts)
        // The border stops one pixel short on each axis: 300 by 250 gives right 299 and bottom
        // 249.
        assertEquals(listOf(listOf(0f, 0f, 299f, 249f)), drawn.rects)
    }

    @Test
    fun anAdViewWithoutUnitIsMarkedAndCappedAtTheScreenWidth() {
        // Built in code with no attributes, so no unit ID is set and the missing-unit title is
        // drawn.
        val view = TestAdView(app, null)
        view.size = AdSize.FULL_BANNER
        val drawn = view.layOut()
        val screenWidth = app.resources.displayMetrics.widthPixels
        // The height keeps the 468 by 60 ratio when the width is capped; a 320-pixel screen gives
        // 320 * 60 / 468 = 41 by integer division.
        assertEquals(listOf(screenWidth, screenWidth * 60 / 468), listOf(view.measuredWidth, view.measuredHeight))
        assertEquals(listOf("Missing Unit Ad ID"), drawn.texts)
    }

    @Test
    fun bidResponsesAreReadWithTheirNoBidReason() {
        // nbr 2 is expected to read as INVALID, and the one empty seatbid object gives one
        // SeatBid.
        val response = Gson().fromJson(
            """{"id":"r1","seatbid":[{}],"cur":"EUR","nbr":2,"ext":{"tmaxrequest":500,"prebid":{"auctiontimestamp":7}}}""",
            BidResponse::class.java
        )
        assertEquals(1, response.seatBids!!.size)
        assertEquals("EUR", response.currency)
        assertEquals(BidResponse.NoBidReasonCode.INVALID, response.noBidReasonCode)
        assertEquals(500, response.extension!!.timeMaxRequest)
        // auctiontimestamp is read as a Long, so it is compared with 7L.
        assertEquals(7L, response.extension.preBid!!.auctionTimeStamp)
    }

    @Test
    fun inventoriesAndContainersAreRead() {
        // Snake-case keys such as tracker_template and click_url are read into the camel-case
        // properties.
        val inventory = Gson().fromJson(
            """{"id":7,"cpm":1.5,"metadata":{"width":320,"height":50,"assets":[{}]},"tracker_template":{"id":"t","click_url":"https://click"}}""",
            Inventory::class.java
        )
        // The single empty asset object gives a list of one asset.
        assertEquals(listOf(7, 320, 50, 1), listOf(inventory.id, inventory.metadata.width, inventory.metadata.height, inventory.metadata.assets!!.size))
        assertEquals("https://click", inventory.trackerTemplate!!.clickUrl)

        // Builds containers that differ only in the name of their one DSP.
        fun container(dspName: String) = Gson().fromJson(
            """{"id":1,"core":{"url":"u","type":"t","name":"n","domain":"d"},"inventories":[],"dsps":[{"id":"a","name":"$dspName"}],"capping":{"blacklist":0,"second":1,"minute":2,"hour":3,"day":4}}""",
            Container::class.java
        )
        // Demand-side platforms are equal by their id alone.
        assertEquals(container("first"), container("second"))
        // A different container id makes two containers unequal.
        assertNotEquals(container("first"), container("first").copy(id = 2))
    }

    @Test
    fun eachAdRequestHasAFreshId() {
        val builder = AdRequest.Builder().apply { context = mapOf("placement" to "home") }
        // Two builds from one builder still differ in id, so the id is made at build time, while
        // the builder's context reaches each request.
        val (first, second) = List(2) { builder.build() }
        assertNotEquals(first.id, second.id)
        assertEquals(mapOf("placement" to "home"), first.context)
    }
}
