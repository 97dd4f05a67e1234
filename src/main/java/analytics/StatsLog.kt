package analytics

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Debug log for analytics, MUX and the GIF pixels.
 *
 * `log()` goes to [Log.i] and the ring buffer; `logWarning()` goes to [SentryLogcatAdapter] and the
 * ring buffer. The ring buffer is written only while [enabled], and keeps at most 3000 entries.
 */
object StatsLog {
    private const val TAG = "OpenFMStats"
    @JvmStatic
    @Volatile var enabled: Boolean = false
    private val ringBuffer = ArrayDeque<String>()
    /**
     * SimpleDateFormat is not thread-safe. It is used only inside the synchronized block.
     */
    private val timestampFormat = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    @JvmStatic
    fun log(message: String) {
        Log.i(TAG, message)
        appendRing("I", message)
    }

    @JvmStatic
    fun logWarning(message: String, t: Throwable? = null) {
        if (t != null) {
            SentryLogcatAdapter.w(TAG, message, t)
            appendRing("W", "$message | $t")
        } else {
            SentryLogcatAdapter.w(TAG, message)
            appendRing("W", message)
        }
    }

    private fun appendRing(level: String, text: String) {
        // When disabled, nothing is buffered, but Logcat and SentryLogcatAdapter output still happen.
        if (!enabled) return
        synchronized(ringBuffer) {
            val ts = timestampFormat.format(Date())
            ringBuffer.addLast("$ts $level $text")
            // The oldest entries are dropped to keep at most 3000.
            while (ringBuffer.size > 3000) ringBuffer.removeFirst()
        }
    }
}
