package analytics

/** Cookies for pixel requests: the Cookie header value to send, and the Set-Cookie values received. */
interface CookieStore {
    fun getCookies(url: String): String?

    fun storeCookies(url: String, setCookieHeaders: List<String>)
}

/** Sends no cookies and keeps none. */
object EmptyCookieStore : CookieStore {
    override fun getCookies(url: String): String? = null

    override fun storeCookies(url: String, setCookieHeaders: List<String>) = Unit
}
