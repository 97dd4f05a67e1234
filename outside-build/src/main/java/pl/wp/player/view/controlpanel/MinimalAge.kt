package pl.wp.player.view.controlpanel

/**
 * Parental lock restriction age (in years).
 */
enum class MinimalAge {

    /**
     * 7 years minimum age.
     */
    AGE7,

    /**
     * 12 years minimum age.
     */
    AGE12,

    /**
     * 16 years minimum age.
     */
    AGE16,

    /**
     * 18 years minimum age.
     */
    AGE18,

    /**
     * Default minimum age.
     */
    DEFAULT
}
