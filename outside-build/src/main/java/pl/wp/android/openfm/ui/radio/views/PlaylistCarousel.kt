/*
 * A vertical Epoxy list that sizes its own height on the first measure pass that has children. The
 * height is the sum of the heights and bottom margins of its first visibleItemCount children.
 * setVisibleItemCount must be called before that pass, because later passes keep the first height.
 * It keeps its adapter across window detach and returns false from onTouchEvent.
 */
package pl.wp.android.openfm.ui.radio.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.EpoxyRecyclerView

class PlaylistCarousel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : EpoxyRecyclerView(context, attrs, defStyleAttr) {
    /**
     * A value of zero or less skips the resize entirely.
     */
    private var visibleItemCount: Int = 0
    /**
     * Becomes true after the first resize, so later measure passes keep the height already
     * computed.
     */
    private var measured = false

    override fun clear() {
        super.clear()
    }

    override fun createLayoutManager(): RecyclerView.LayoutManager {
        return LinearLayoutManager(context, RecyclerView.VERTICAL, false)
    }


    override fun init() {
        super.init()
        setHasFixedSize(true)

        // Keep the adapter between detach/reattach cycles.
        setRemoveAdapterWhenDetachedFromWindow(false)
    }

    // Sizes the carousel once to fit the first visibleItemCount children.
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        super.onMeasure(widthSpec, heightSpec)

        if (measured || visibleItemCount <= 0 || childCount <= 0) {
            return
        }

        var desiredHeight = 0

        for (i in 0 until visibleItemCount) {
            // When visibleItemCount exceeds childCount, the last child is reused. With 2 children
            // of 100 px, margins of 8 and visibleItemCount 3, desiredHeight is 108 + 108 + 108 =
            // 324.
            val child = getChildAt(i) ?: getChildAt(childCount - 1)

            val childHeight = child.measuredHeight
            val childMarginBottom = (child.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0

            desiredHeight += (childHeight + childMarginBottom)
        }

        // Storing the height in layoutParams keeps it for later layouts, while
        // setMeasuredDimension applies it to the current pass.
        layoutParams = layoutParams.apply {
            height = desiredHeight
        }

        setMeasuredDimension(measuredWidth, desiredHeight)

        measured = true
    }


    override fun setModels(models: List<EpoxyModel<*>>) {
        super.setModels(models)
    }

    fun setVisibleItemCount(viewCount: Int) {
        visibleItemCount = viewCount
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        return false
    }

}
