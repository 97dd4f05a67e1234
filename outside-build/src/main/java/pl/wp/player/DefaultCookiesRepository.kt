/*
 * Stores cookies in a private SharedPreferences file that is opened lazily on first access. Saved
 * strings are parsed, keyed by domain, path and name, and stored as "name=value". Lookups match
 * the stored keys by prefix against the requested domain plus path.
 */
package pl.wp.player

import android.content.Context
import player.sdk.core.CookiesRepository
import player.sdk.core.analytics.AnalyticsHolder
import pl.wp.player.exception.UnparsableCookieException
import java.net.HttpCookie

internal class DefaultCookiesRepository(val context: Context) : CookiesRepository {

    private val preferencesLazy = lazy {
        context.getSharedPreferences("pl.wp.player.preferences", Context.MODE_PRIVATE)
    }
    private val preferences by preferencesLazy

    /**
     * A key matches when its part before "|" is a prefix of domain+path, so a cookie keyed "d/|n"
     * is returned for domain "d" and path "/x".
     */
    override fun getCookies(domain: String, path: String): List<String> =
        preferences.all.filter { (domain + path).startsWith(it.key.split("|").first()) }.values.map { it.toString() }

    override fun getAllCookies(): List<String> =
        preferences.all.values.map { it.toString() }.toList()

    override fun saveCookies(cookies: List<String>) {
        cookies
            .map { cookie ->
                try {
                    // Only the first cookie parsed from each string is kept.
                    HttpCookie.parse(cookie)?.firstOrNull()
                } catch (e: Exception) {
                    WPPlayerException(UnparsableCookieException(cookie))
                        .also { error ->
                            val reporter = AnalyticsHolder.reporter
                            if (reporter != null) reporter.logError(error) else println(error)
                        }
                    // Null lets the save loop skip this cookie instead of failing.
                    null
                }
            }.forEach { rawCookie ->
                if (rawCookie != null) {
                    // Stored under the key "<domain><path>|<name>"; a missing path is stored as "/"
                    rawCookie.domain
                        ?.let { it + (rawCookie.path ?: "/") + "|" + rawCookie.name }
                        ?.let {
                            // A cookie with no domain is never stored, and a later cookie with the
                            // same key overwrites the earlier one.
                            preferences.edit().putString(it, rawCookie.name + "=" + rawCookie.value).apply()
                        }
                }
            }
    }
}
