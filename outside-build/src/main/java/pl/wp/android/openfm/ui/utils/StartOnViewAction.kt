/*
 * Shows the playing equalizer animation on the view and loops it: each time it ends, the callback
 * starts it again. It does nothing when the drawable is null.
 */
package pl.wp.android.openfm.ui.utils

import android.widget.ImageView

class StartOnViewAction(private val animation: EqualizerAnimation, private val view: ImageView) : () -> Unit {
    override fun invoke() {
        animation.playingAnimation.value?.let {
            view.setImageDrawable(it)
            it.start()
            it.registerAnimationCallback(
                EqualizerAnimation.AnimationEndCallback(
                    it,
                    view
                ) {
                    animation.playingAnimation.value?.start()
                }
            )
        }
    }
}
