package pl.wp.player.api.ads.impl.wptv

import a0.f0.f
import a0.f0.u_2
import a0.f0.y_2

import q.a.o_2

/**
 * Query values are typed Any? so a map with null values, like the one createQueryMap returns, can
 * be passed as is.
 */
internal interface AdsInfoRekWpApi {

    @f
    fun call(
        @y_2 url: String,
        @u_2 query: Map<String, out Any?>
    ): o_2<AdsInfoFromWpTv>
}
