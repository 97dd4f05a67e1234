/*
 * Two OkHttp interceptors use a CookiesRepository as a cookie jar. One rebuilds each request with
 * a separate Cookie header for every stored cookie string that matches the request's domain and
 * encoded path. The other hands every Set-Cookie header of a response to the repository.
 */
package pl.wp.player.api.util

import okhttp3.Interceptor
import okhttp3.Response
import sdk.player.core.CookiesRepository
import sdk.player.core.privacy.consent.cookie.GdprCookieEncoder

fun addingCookiesInterceptor(
    cookiesRepository: CookiesRepository,
    gdprCookieEncoder: GdprCookieEncoder
) = object : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        cookiesRepository
            .getCookies(requestDomain(chain), chain.request().url().encodedPath())
            .forEach {
                builder.addHeader("Cookie", it)
            }
        return chain.proceed(builder.build())
    }
}

fun receivingCookiesInterceptor(cookiesRepository: CookiesRepository) = object : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // The rest of the chain runs first, and the response is returned unchanged; its cookies
        // are only read.
        val originalResponse = chain.proceed(chain.request())
        val cookies = originalResponse.headers("Set-Cookie")
        if (cookies.isNotEmpty()) {
            cookiesRepository.saveCookies(cookies)
        }
        return originalResponse
    }
}
