package pl.wp.player.model

import lib.player.core.layout.clip.ClipLayoutInitData

/**
 * Read only interface which aggregates the needed data in some way depends
 * what type of clip represents in the core of library.
 *
 */
interface Clip {

    /**
     * Each clip type supplies its own layout init data for the core library.
     */
    val clipLayoutInitData: ClipLayoutInitData
}
