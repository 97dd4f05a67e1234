/*
 * Builds a search-result row from the row_cover layout. Subclasses choose which of the two upper
 * text lines shows the track title and which shows the artist. This class loads the cover image
 * and fills the third line.
 */
package pl.wp.android.openfm.ui.search.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import core.app.common.base.image.loader.CoverImageDownloader
import core.app.common.base.image.loader.ImageLoadOptions
import org.koin.core.KoinComponent
import org.koin.core.inject
import pl.wp.android.openfm.R

abstract class BaseCoverRow @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), KoinComponent {

    /**
     * Koin resolves this lazily on the first loadCover call, so a Koin context must be running by
     * then.
     */
    private val imageLoader: CoverImageDownloader by inject()

    init {
        // Adds the layout's views as children of this row, which every findViewById lookup below
        // depends on.
        View.inflate(context, R.layout.row_cover, this)
    }

    abstract fun setTrackTitle(title: CharSequence)

    abstract fun setArtist(description: CharSequence)

    fun setClickListener(clickListener: View.OnClickListener?) {
        setOnClickListener(clickListener)
    }

    fun loadCover(url: String?) {
        val coverImage = findViewById<ImageView>(R.id.coverImage)
        imageLoader.load(
            url = url,
            imageView = coverImage,
            options = ImageLoadOptions(placeholder = R.drawable.ic_cover_placeholder)
        )
    }

    fun setNowPlayingText(nowPlayingOnStation: CharSequence) {
        val nowPlaying = findViewById<TextView>(R.id.coverThirdLine)
        nowPlaying.text = resources.getString(R.string.search_track_playing_on, nowPlayingOnStation)
    }
}
