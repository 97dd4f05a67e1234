/*
 * Measures a VideoView in three passes so the video keeps its aspect ratio inside the space the
 * parent offers.
 */
package pl.wp.player.view.mediaplayer.impl

import android.content.Context
import android.util.AttributeSet
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.UNSPECIFIED
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.VideoView

/**
 * Wrapper over [VideoView] that sets custom onMeasure method
 */
internal class MeasuredVideoView : VideoView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A probe pass at a fixed 300 px width and free height yields the video's width-to-height
        // ratio, e.g. 300 by 169 gives about 1.78.
        super.onMeasure(
            makeMeasureSpec(300, EXACTLY),
            makeMeasureSpec(0, UNSPECIFIED)
        )
        val videoRatio = measuredWidth.toFloat() / measuredHeight
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // A zero probe height makes the ratio infinite, and such ratios skip the fit and keep the
        // parent-spec measure.
        if (videoRatio > 100) return
        var measuredWidth = measuredWidth
        var measuredHeight = measuredHeight

        val realVideoRatio = measuredWidth.toFloat() / measuredHeight
        // Fits inside the parent-spec box: with ratio 1.78 in 1000 by 1000, the real ratio 1 is
        // smaller, so height becomes about 563 and the last pass is exactly 1000 by 563.
        if (videoRatio > realVideoRatio) {
            measuredHeight = (measuredWidth / videoRatio).toInt()
        } else {
            measuredWidth = (measuredHeight * videoRatio).toInt()
        }
        super.onMeasure(
            makeMeasureSpec(measuredWidth, EXACTLY),
            makeMeasureSpec(measuredHeight, EXACTLY)
        )
    }
}
