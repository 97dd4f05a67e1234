/*
 * Section header for search results: it inflates row_header into itself when constructed and lets
 * callers set the title text, with setTitle looking up its view by id on each call.
 */
package pl.wp.android.openfm.ui.search.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import pl.wp.android.openfm.R

class HeaderRow @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        View.inflate(context, R.layout.row_header, this)
    }

    fun setTitle(title: CharSequence) {
        val headerTitle = findViewById<TextView>(R.id.searchHeaderTitle)
        headerTitle.text = title
    }
}
