package pl.wp.player.view

import android.annotation.TargetApi
import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Player top level view holding the media player, ima ad and control panel layers.
 */
internal class WPPlayerView : FrameLayout {

    /**
     * Assigned in init, which runs after whichever constructor's super call, so every constructor
     * ends up with all three layers.
     */
    private val layers: Layers

    /**
     * @return view group representing control panel layer
     */
    fun getControlPanelLayer(): ViewGroup = layers.controlPanelLayer

    /**
     * @return view group representing ima ad layer
     */
    fun getImaLayer() = layers.imaLayer

    /**
     * @return view group representing media player layer
     */
    fun getMediaPlayerViewLayer(): ViewGroup = layers.mediaPlayerViewLayer

    /**
     * @param mediaPlayerViewLayer view group representing media player layer
     * @param imaLayer view group representing ima ad layer
     * @param controlPanelLayer view group representing control panel layer
     */
    private data class Layers(
        val mediaPlayerViewLayer: ViewGroup,
        val imaLayer: ViewGroup,
        val controlPanelLayer: ViewGroup
    )

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * The four-argument FrameLayout constructor exists only from API 21.
     */
    @TargetApi(21)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    )

    /**
     * Later children draw on top, so the control panel sits above the ad layer, which sits above
     * the media player.
     */
    init {

        layers = Layers(
            mediaPlayerViewLayer = FrameLayout(context).also {
                addView(it)
            },
            imaLayer = FrameLayout(context).also {
                addView(it)
            },
            controlPanelLayer = FrameLayout(context).also {
                addView(it)
            }
        )
    }

}
