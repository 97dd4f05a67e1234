/*
 * A track text view that can report focus on demand, switch between the Lato bold and regular
 * fonts, and apply equal left and right margins given in dp. Setting focusForced makes isFocused
 * return true even when the view does not hold focus.
 */
package pl.wp.android.openfm.ui.radio.views

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import pl.wp.android.openfm.R

class TrackRow @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatTextView(context, attrs, defStyleAttr) {
    val sentinelValue = -1
    var focusForced = false

    /**
     * While focusForced is true, the real focus state is ignored.
     */
    override fun isFocused() = when {
        focusForced -> true
        else -> super.isFocused()
    }

    fun dpToPx(dp: Int): Int {
        // Scales by display density and truncates. For example, 15 dp at density 2.625 gives
        // 39.375, which becomes 39 px.
        val scale = resources.displayMetrics.density
        return (dp * scale).toInt()
    }

    fun setBold(isBold: Boolean) {
        typeface = ResourcesCompat.getFont(context, when {
            isBold -> R.font.lato_bold
            !isBold -> R.font.lato_regular
            else -> throw NoWhenBranchMatchedException()
        })
    }

    fun setHorizontalMargin(margin: Int) {
        (layoutParams as ViewGroup.MarginLayoutParams).apply {
            leftMargin =  dpToPx(margin)
            rightMargin =  dpToPx(margin)
        }.also {
            layoutParams = it
        }
    }
}
