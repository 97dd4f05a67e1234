/*
 * A three-state toggle for fullscreen mode. ON and OFF each call the optional callback to leave or
 * enter fullscreen and return the opposite state, so callers must keep the returned value.
 */
package pl.wp.player.fullscreen

import lib.player.core.FullScreenController

enum class FullScreenState {
    ON {
        override fun switchState(fullScreenCallBack: FullScreenController.FullScreenCallBack?): FullScreenState {
            fullScreenCallBack?.exitFullScreen()
            return OFF
        }
    },
    OFF {
        override fun switchState(fullScreenCallBack: FullScreenController.FullScreenCallBack?): FullScreenState {
            fullScreenCallBack?.enterFullScreen()
            return ON
        }
    },
    /**
     * DISABLED never calls the callback and returns itself, so switching has no effect.
     */
    DISABLED {
        override fun switchState(fullScreenCallBack: FullScreenController.FullScreenCallBack?): FullScreenState {
            return this
        }
    };

    abstract fun switchState(fullScreenCallBack: FullScreenController.FullScreenCallBack?): FullScreenState

    companion object
}
