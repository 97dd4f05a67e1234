package pl.wp.player.entity

/**
 * @property statisticValue Integer value used by statistics
 */
enum class InitializationType(val statisticValue: Int) {
    /**
     * Statistics use statisticValue, not ordinal, so reordering constants keeps 0 and 1.
     */
    MANUAL(0),
    AUTO(1)
}
