/*
 * A clickable row that inflates row_category into itself and swaps its dash icon between an up and
 * a down arrow to show whether the category is expanded.
 */
package pl.wp.android.openfm.ui.radio.views

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import kotlinx.android.synthetic.main.row_category.view.*
import pl.wp.android.openfm.R

class CategoryRow @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
    init {
        // Using this view as the root attaches the inflated children to it, so the dashIcon
        // accessor resolves only after this runs.
        inflate(context, R.layout.row_category, this)
    }

    fun setClickListener(clickListener: OnClickListener?) {
        setOnClickListener(clickListener)
    }

    fun setDashIcon(isExpanded: Boolean) {
        when {
            isExpanded -> dashIcon.setImageResource(R.drawable.ic_dash_up)
            !isExpanded -> dashIcon.setImageResource(R.drawable.ic_dash_down)
        }
    }
}
