package pl.wp.player.model

/**
 * Enum that represents event that can happen during playback
 *
 */
enum class ClipEvent {
    Start,
    FirstQuartile,
    Midpoint,
    ThirdQuartile,
    Complete,
    Skip,
    Load,
    CreativeView,
    Passback,
    Visibility,
    Vimp,
    QualityChange,
    Success,
    Cvimp,
    Unsupported;

    // compares the name with the given type, ignoring spaces and case
    private fun `is`(type: String) = name.equals(type.replace(" ", ""), true)

    companion object {

        // Matching ignores case and spaces, so "first quartile" gives FirstQuartile. Any unknown
        // string maps to Unsupported rather than throwing.
        fun fromString(type: String): ClipEvent {
            return values().find { it.`is`(type) } ?: Unsupported
        }
    }
}
