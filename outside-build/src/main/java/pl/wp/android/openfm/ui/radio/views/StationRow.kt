/*
 * A station list row that inflates row_station and offers setters for its title, logo, favourite
 * star, nested playlist carousel and shimmer loading placeholder. The logo and the star both load
 * through a CoverImageDownloader that Koin supplies with this view's context. That downloader is
 * injected lazily on the first image call. The playlist setter turns one optional Epoxy model into
 * the carousel's model list.
 */
package pl.wp.android.openfm.ui.radio.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import app.core.common.shared.media.image.CoverImageDownloader
import app.core.common.shared.media.image.ImageOptions
import app.core.common.shared.media.image.loadDrawable
import com.airbnb.epoxy.EpoxyModel
import kotlinx.android.synthetic.main.row_station.view.*
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.parameter.parametersOf
import pl.wp.android.openfm.R

class StationRow @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr), KoinComponent {

    private val imageLoader: CoverImageDownloader by inject { parametersOf(context) }

    init {
        inflate(context, R.layout.row_station, this)
    }

    private fun setFavoriteButtonImageDrawable(@DrawableRes drawableResId: Int) {
        imageLoader.loadDrawable(drawableResId, favoriteButton)
    }

    fun loadLogo(url: String?) {
        imageLoader.loadImage(url, stationLogo, ImageOptions(placeholderResId = R.drawable.ic_station_placeholder, fitCenter = true))
    }

    fun setClickListener(clickListener: OnClickListener?) = setOnClickListener(clickListener)

    fun setFavoriteListener(clickListener: OnClickListener?) {
        favoriteButton.setOnClickListener(clickListener)
    }

    fun setFavoriteStatus(isFavorite: Boolean) {
        when (isFavorite) {
            true -> setFavoriteButtonImageDrawable(R.drawable.ic_star_fill)
            false -> setFavoriteButtonImageDrawable(R.drawable.ic_star_outline)
        }
    }

    /**
     * Expects a View visibility constant such as View.GONE and affects only the star button, not
     * the rest of the row.
     */
    fun setFavoriteStatusVisibility(visibility: Int) {
        favoriteButton.visibility = visibility
    }

    fun setPlaylist(playlist: EpoxyModel<*>?) {
            // A null model gives an empty list, so the carousel holds no models. Otherwise it
            // holds exactly one.
            stationPlaylist.setModels(listOfNotNull(playlist))
    }

    fun setTitle(title: CharSequence) {
        stationTitle.text = title
    }

    fun setupShimmerVisibility(visibility: Boolean) {
        when (visibility) {
            true -> stationShimmerPlaceholder.run {
                this.visibility = View.VISIBLE
                // The isShimmerStarted check keeps a running animation from restarting when the
                // row is bound again.
                if (!isShimmerStarted) startShimmer()
            }
            false -> stationShimmerPlaceholder.run {
                // The animation is stopped before the placeholder is hidden, so it does not keep
                // running while GONE.
                stopShimmer()
                this.visibility = View.GONE
            }
        }
    }
}
