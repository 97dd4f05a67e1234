/*
 * Loads the start, playing and stop equalizer drawables lazily and plays them on an ImageView.
 * showAnimation puts a drawable on the view, registers an AnimationEndCallback and starts it. When
 * the animation ends, the callback posts onEnd to the view, so it runs later on the view's thread,
 * after the drawable's callback returns. clearAnimations drops the callbacks on the start and
 * playing drawables.
 */
package pl.wp.android.openfm.ui.utils

import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import app.core.common.shared.presentation.helper.ContextHelper
import pl.wp.android.openfm.R

class EqualizerAnimation(getAnimationDrawable: ContextHelper) {

    private val startAnimation = lazy { getAnimationDrawable.getDrawable(R.drawable.equalizer_start) }
    val playingAnimation = lazy { getAnimationDrawable.getDrawable(R.drawable.equalizer_play) }
    private val stopAnimation = lazy { getAnimationDrawable.getDrawable(R.drawable.equalizer_stop) }

    /**
     * Reading value forces each lazy drawable to load if it has not loaded yet.
     */
    fun clearAnimations() {
        startAnimation.value?.clearAnimationCallbacks()
        playingAnimation.value?.clearAnimationCallbacks()
    }

    /**
     * Forwards the end of an animation to onEnd through the view, ignoring which drawable ended.
     */
    class AnimationEndCallback(
        compat: AnimatedVectorDrawableCompat,
        private val view: ImageView,
        private val onEnd: () -> Unit
    ) : Animatable2Compat.AnimationCallback() {

        override fun onAnimationEnd(drawable: Drawable?) {
            view.post {
                onEnd()
            }
        }
    }

    /**
     * Shows the given animation on the view and starts it; onEnd runs when it ends.
     */
    fun showAnimation(anim: AnimatedVectorDrawableCompat, view: ImageView, onEnd: () -> Unit) {
        view.setImageDrawable(anim)
        anim.registerAnimationCallback(AnimationEndCallback(anim, view, onEnd))
        anim.start()
    }
}
