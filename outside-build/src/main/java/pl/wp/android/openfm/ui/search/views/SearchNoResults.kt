/*
 * Plain ConstraintLayout subclass that adds no views, fields or methods; its constructors only
 * pass their arguments through.
 */
package pl.wp.android.openfm.ui.search.views

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout

class SearchNoResults @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr)
