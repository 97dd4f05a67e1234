/*
 * Retrofit interface that fetches ad info from a full URL given on each call.
 */
package pl.wp.player.api.ads.impl.wptv

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.QueryMap
import retrofit2.http.Url

internal interface AdsInfoRekWpApi {

    @GET
    fun call(
        @Url url: String,
        @QueryMap query: Map<String, out Any?>
    ): Observable<AdsInfoFromWpTv>
}
