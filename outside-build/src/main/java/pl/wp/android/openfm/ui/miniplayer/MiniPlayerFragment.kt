/*
 * Shows a compact now-playing bar with station and track names, cover art, a white progress bar
 * and an equalizer animation, all driven by the activity-scoped MiniPlayerViewModel's state.
 * onViewCreated wires every subscription after the view exists, so the callbacks read the
 * fragment's view with !!. Tapping the bar navigates using the station id from the current
 * playback info.
 */
package pl.wp.android.openfm.ui.miniplayer

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.mvrx.activityViewModel
import com.airbnb.mvrx.withState
import org.koin.android.ext.android.inject
import pl.wp.android.openfm.R
import pl.wp.android.openfm.ui.base.BaseFragment
import pl.wp.android.openfm.ui.utils.EqualizerAnimation
import openfm.core.app.common.image.loading.CoverImageDownloader
import openfm.core.app.common.image.loading.ImageOptions

class MiniPlayerFragment : BaseFragment() {

    override val layoutId: Int = R.layout.fragment_mini_player

    private val imageLoader: CoverImageDownloader by inject()

    private val equalizerAnimation: EqualizerAnimation by inject()

    /**
     * Scoped to the host activity, so other fragments of that activity share this same ViewModel
     * and its state.
     */
    private val viewModel: MiniPlayerViewModel by activityViewModel()

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ProgressBar>(
            R.id.progressBar
        ).apply {
            // Drawables from one resource share state; mutating first keeps the white tint from
            // spreading to other ProgressBars.
            progressDrawable = progressDrawable.mutate()
                .also { it.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN) }
        }

        view.findViewById<ConstraintLayout>(R.id.miniPlayerRoot).setOnClickListener { navigateToPlayback() }

        with(viewModel) {
            asyncSubscribe(MiniPlayerState::playbackInfo) { state ->
                state.apply {
                    this@MiniPlayerFragment.view!!.apply {
                        findViewById<TextView>(R.id.stationName).text = stationName
                        findViewById<TextView>(R.id.trackName).apply {
                            text = trackName
                            // Selection is what lets a marquee-ellipsized TextView scroll long
                            // track names.
                            isSelected = true

                        }

                        // The placeholder drawable is passed in the options for the cover view.
                        imageLoader.load(coverUrl, findViewById(R.id.trackCover), ImageOptions(R.drawable.ic_cover_placeholder))
                    }
                }
            }

            asyncSubscribe(MiniPlayerState::playbackProgress) { position ->
                this@MiniPlayerFragment.view!!.findViewById<ProgressBar>(
                    R.id.progressBar
                ).progress = position
            }

            asyncSubscribe(MiniPlayerState::isPlaying) { isPlaying ->
                if (isPlaying) {
                    equalizerAnimation.startOnView(view!!.findViewById(R.id.equalizer))
                } else {
                    equalizerAnimation.stop(view!!.findViewById(R.id.equalizer))
                }
            }

            // A failure in any of the three watched properties is reported through showError.
            onError(
                MiniPlayerState::playbackProgress,
                MiniPlayerState::playbackInfo,
                MiniPlayerState::isPlaying
            ) { showError(it) }
        }
    }

    // Subscriptions are set up in onViewCreated.
    override fun onBindingsReady() {}

    private fun navigateToPlayback() {
        withState(viewModel) { state ->
            state.playbackInfo()?.let {
                navigateTo(stationId = it.id.toString())
            }
        }
    }
}
