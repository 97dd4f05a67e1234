package app.jalrevik

private val unicodeEscapePattern = Regex("\\\\u([0-9a-fA-F]{4})")

/** Replaces literal `\uXXXX` escape sequences with the characters they encode. */
fun String.unescapeUnicode(): String =
    if ("\\u" !in this) this
    else unicodeEscapePattern.replace(this) { it.groupValues[1].toInt(16).toChar().toString() }

/**
 * Strip a leading `<categoryTitle>:` label from a station name (case-insensitive).
 * The name is returned unchanged when there is no non-blank title, when the
 * name does not start with the title followed by ':', or when nothing would
 * remain after the label.
 */
fun stripPrefixLabel(s: String, categoryTitle: String?): String {
    val label = categoryTitle?.trim()?.ifEmpty { null } ?: return s
    if (!s.startsWith(label, ignoreCase = true)) return s
    // Whitespace between the title and the colon is allowed, so "Rock : Hits" with title "Rock"
    // yields "Hits".
    val rest = s.substring(label.length).trimStart()
    if (!rest.startsWith(':')) return s
    return rest.substring(1).trim().ifEmpty { s }
}

/**
 * The artist line for a station's metadata, with a leading `<stationName>:` label removed; null
 * when nothing is left but the station name.
 */
fun normalizeArtist(artist: String, stationName: String?): String? {
    val cleaned = stripPrefixLabel(artist.trim(), stationName)
    return cleaned.takeUnless { it.isBlank() || it.equals(stationName, ignoreCase = true) }
}
