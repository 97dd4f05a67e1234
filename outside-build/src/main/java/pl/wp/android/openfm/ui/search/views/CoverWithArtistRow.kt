/*
 * Cover row that puts the artist on the first text line and the track title on the second, the
 * reverse of CoverWithTrackRow; each setter looks up its view by id on every call rather than
 * caching it.
 */
package pl.wp.android.openfm.ui.search.views

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import pl.wp.android.openfm.R

class CoverWithArtistRow @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseCoverRow(context, attrs, defStyleAttr) {

    override fun setTrackTitle(title: CharSequence) {
        val trackTitle = findViewById<TextView>(R.id.coverSecondLine)
        trackTitle.text = title
    }

    override fun setArtist(description: CharSequence) {
        val artistName = findViewById<TextView>(R.id.coverFirstLine)
        artistName.text = description
    }
}
