/*
 * A FrameLayout subclass with no behaviour of its own; its constructors only forward to
 * FrameLayout's, so it can be created in code or inflated from XML.
 */
package pl.wp.player.ima3.impl

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class Ima3PlayerAdContainer : FrameLayout {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    companion object
}
