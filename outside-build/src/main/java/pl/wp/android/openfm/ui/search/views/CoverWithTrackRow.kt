/*
 * Cover row that puts the track title on the first text line and the artist on the second;
 * setArtist writes its description argument to coverSecondLine unchanged.
 */
package pl.wp.android.openfm.ui.search.views

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import pl.wp.android.openfm.R

class CoverWithTrackRow @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseCoverRow(context, attrs, defStyleAttr) {

    override fun setTrackTitle(title: CharSequence) {
        val trackTitle = findViewById<TextView>(R.id.coverFirstLine)
        trackTitle.text = title
    }

    override fun setArtist(description: CharSequence) {
        val artistName = findViewById<TextView>(R.id.coverSecondLine)
        artistName.text = description
    }
}
