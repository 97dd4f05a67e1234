/*
 * An empty ConstraintLayout subclass that can be created from code or from XML.
 */
package pl.wp.android.openfm.ui.radio.views

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout

class FavoritesHelpRow @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr)
