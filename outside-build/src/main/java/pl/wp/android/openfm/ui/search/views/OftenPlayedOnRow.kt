/*
 * Row that inflates row_often_played_on into itself when constructed and has one setter,
 * setArtist, which writes the given text unchanged into the searchOftenPlayedOnArtist view, found
 * by id on each call.
 */
package pl.wp.android.openfm.ui.search.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import pl.wp.android.openfm.R

class OftenPlayedOnRow @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        View.inflate(context, R.layout.row_often_played_on, this)
    }

    fun setArtist(artist: CharSequence) {
        val artistName = findViewById<TextView>(R.id.searchOftenPlayedOnArtist)
        artistName.text = artist
    }
}
