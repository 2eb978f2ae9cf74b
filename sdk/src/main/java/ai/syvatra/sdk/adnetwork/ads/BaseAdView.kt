/*
 * A FrameLayout base for ad views that reads the unit ID and size from XML attributes and draws a
 * centred title inside a one-pixel border. It sizes itself from the AdSize scaled by density and
 * capped to the screen width, and measures every child to that same exact size. Setting unitId or
 * size reapplies the title and colours, then invalidates. Subclasses supply loadAd and
 * adaptiveSize.
 */
package ai.syvatra.sdk.adnetwork.ads

import adformat.AdFormat
import ai.syvatra.sdk.R
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import androidx.core.view.children

@Keep
abstract class BaseAdView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttr) {

    /**
     * A null or negative value counts as a missing unit, which changes the title and colours in
     * applyDefaults.
     */
    var unitId: Int? = null
        set(value) {
            field = value
            applyDefaults()
            invalidate()
        }

    var size: AdSize = AdSize.BANNER
        set(value) {
            field = value
            applyDefaults()
            invalidate()
        }

    /**
     * Unlike unitId and size, changing type does not rerun applyDefaults, so the title follows the
     * type that was set at the last unitId or size change.
     */
    var type: AdFormat = AdFormat.BANNER

    private val borderPaint = Paint().apply {
        color = Color.BLACK
        strokeWidth = 1f
        style = Paint.Style.STROKE
    }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = 48f
    }

    /**
     * Assigned by applyDefaults, which first runs through the unitId setter inside init, so it is
     * set before onDraw can read it.
     */
    private lateinit var title: String

    private val titleRect = Rect()

    /**
     * The paints and type are declared above this block, so they are already set when the setters
     * here call applyDefaults.
     */
    init {
        val typedArray = context.obtainStyledAttributes(
            attributeSet, R.styleable.BaseAdView, 0, 0
        )

        // Defaults to -1 when the attribute is absent, which applyDefaults treats as missing.
        unitId = typedArray.getInteger(R.styleable.BaseAdView_acAdUnitId, -1)

        // Default 0 gives BANNER. For example, 4 gives MEDIUM_RECTANGLE (300x250). Values above 5
        // fall back to BANNER, and negative values leave the BANNER default in place.
        typedArray.getInt(R.styleable.BaseAdView_acAdSize, 0).let {
            if (it > -1) {
                size = when (it) {
                    1 -> AdSize.FULL_BANNER
                    2 -> AdSize.LARGE_BANNER
                    3 -> AdSize.RECTANGLE
                    4 -> AdSize.MEDIUM_RECTANGLE
                    5 -> AdSize.VIDEO
                    else -> AdSize.BANNER
                }
            }
        }

        // Recycle only after every attribute has been read, because the array cannot be used
        // afterwards.
        typedArray.recycle()

        applyDefaults()
    }

    private fun applyDefaults() {
        title = "Ads by Syvatra"
        // Only a banner with a null or negative unit shows the missing-ID title. Other formats
        // keep the default text.
        if ((unitId == null || unitId!! < 0) && type == AdFormat.BANNER) {
            title = "Missing Unit Ad ID"
        }

        // Render view appearance in preview mode, e.g. layout editor
        if (isInEditMode && (unitId == null || unitId!! < 0)) {
            // A missing unit in the editor shows white text on dark red; otherwise the view shows
            // black text on dark gray.
            textPaint.color = Color.WHITE
            setBackgroundColor(ContextCompat.getColor(context, android.R.color.holo_red_dark))
        } else {
            textPaint.color = Color.BLACK
            setBackgroundColor(ContextCompat.getColor(context, android.R.color.darker_gray))
        }
    }

    /**
     * On API 30 and above, the accessibility node's isVisibleToUser flag is used. Older levels
     * check only that the top-left corner lies within 0 to the screen size, inclusive, on both
     * axes.
     */
    private fun isAdVisibleToUser(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val rootNodeInfo = AccessibilityNodeInfo()
            onInitializeAccessibilityNodeInfo(rootNodeInfo)
            return rootNodeInfo.isVisibleToUser
        } else {
            val displayRect = IntArray(2)
            getLocationOnScreen(displayRect)

            val displayMetrics = resources.displayMetrics
            val screenWidth = displayMetrics.widthPixels
            val screenHeight = displayMetrics.heightPixels

            return displayRect[0] in 0..screenWidth && displayRect[1] in 0..screenHeight
        }
    }

    override fun onDraw(canvas: Canvas) {
        canvas.apply {
            // The measured text bounds centre the title. For example, width 320 and exactCenterX
            // 100 give x = 60. exactCenterY is negative above the baseline, so subtracting it
            // moves the baseline down to centre the text vertically.
            textPaint.getTextBounds(title, 0, title.length, titleRect)
            drawText(
                title,
                (this@BaseAdView.width / 2) - titleRect.exactCenterX(),
                (this@BaseAdView.height / 2) - titleRect.exactCenterY(),
                textPaint
            )

            // Stopping at width-1 and height-1 keeps the right and bottom strokes of the one-pixel
            // border inside the view.
            drawRect(0f, 0f, this@BaseAdView.width - 1f, this@BaseAdView.height - 1f, borderPaint)
        }
    }

    /**
     * The parent's constraints are overridden. For example, at density 3 BANNER gives 960x150.
     * VIDEO gives 1440, which is capped to a 1080 screen width, so the height keeps the 0.75 ratio
     * and becomes 810.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val mul = resources.displayMetrics.density
        val screenWidth = resources.displayMetrics.widthPixels
        val adPixelWidth = (size.width * mul).toInt().coerceAtMost(screenWidth)
        val adPixelHeight = if (adPixelWidth == screenWidth) {
            (adPixelWidth * (size.height.toFloat() / size.width)).toInt()
        } else {
            (size.height * mul).toInt()
        }
        setMeasuredDimension(adPixelWidth, adPixelHeight)
        // Each child is forced to exactly the measured size, so its content fills the ad slot.
        children.forEach {
            it.measure(
                MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
            )
        }
    }

    abstract fun loadAd(adRequest: AdRequest)

    abstract fun adaptiveSize(width: Int)

}
