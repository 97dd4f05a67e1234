package prefs

import android.content.SharedPreferences

/**
 * Persists the last station that played and whether playback is meant to be running, so a car
 * that connects later can resume it.
 */
class PlaybackSessionStore(private val preferences: SharedPreferences) {
    fun recordStation(slug: String) {
        preferences.edit().putString(KEY_LAST_STATION, slug).apply()
    }

    fun persistedSlug(): String? = preferences.getString(KEY_LAST_STATION, null)

    /** Native player intent; cleared on audio focus loss and stop. */
    fun setPendingPlay(pending: Boolean) = setResume(pending)

    /** Play or pause asked for from the phone UI. */
    fun setPlaying(playing: Boolean) = setResume(playing)

    /** Web player state: active while it plays. */
    fun setActive(shouldBeActive: Boolean) = setResume(shouldBeActive)

    fun resumeOnConnect(): Boolean = preferences.getBoolean(KEY_RESUME, false)

    private fun setResume(resume: Boolean) {
        preferences.edit().putBoolean(KEY_RESUME, resume).apply()
    }

    private companion object {
        const val KEY_LAST_STATION = "playback_session_last_station_slug"
        const val KEY_RESUME = "playback_session_resume_on_connect"
    }
}
