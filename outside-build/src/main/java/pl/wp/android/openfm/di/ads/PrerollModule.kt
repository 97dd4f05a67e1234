/*
 * Registers the Koin bindings for the preroll ad. It holds one shared viewability measurer, a
 * preroll player that is rebuilt for a given activity on each request, and a view model that is
 * built from a given state on each request.
 */
package pl.wp.android.openfm.di.ads

import android.app.Activity
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import pl.wp.android.openfm.platform.preroll.PrerollAdsProvider
import pl.wp.android.openfm.platform.preroll.PrerollPlayer
import pl.wp.android.openfm.platform.preroll.PrerollPlayerListener
import pl.wp.android.openfm.tools.activity.ActivityHolder
import pl.wp.android.openfm.tools.viewability.PdViewabilityMeasurer
import pl.wp.android.openfm.ui.base.preroll.PrerollState
import pl.wp.android.openfm.ui.base.preroll.PrerollViewModel
import pl.wp.player.PlayerActivityHost
import pl.wp.player.PlayerType
import pl.wp.player.api.ads.impl.wptv.AdsRequestParams

val prerollModule = module {
    // This is a single, so each lookup of this type returns one shared instance, created with the
    // Koin Android context.
    single { PdViewabilityMeasurer(androidContext()) }

    // This is a factory that takes a parameter. Callers must pass the Activity through
    // parametersOf, and each call builds a new loader and player tied to that activity.
    factory { (activity: Activity) ->
        val adsProvider: PrerollAdsProvider = get()

        // Configures the preroll loader with autoplay and controls turned off, adds the provider's
        // publisher id, preroll version and fixed query parameters, and then builds it.
        val loader = adsProvider.playerBuilder
            .setPlayerType(PlayerType.PREROLL)
            .setAutoplay(false)
            .setAdsRequestParams(
                AdsRequestParams(
                    adsProvider.publisherId,
                    234889,
                    0,
                    0,
                    null,
                    adsProvider.publisherId,
                    null,
                    null,
                    true
                )
            )
            .setShowControls(false)
            .setQueryParameter("rektype", 1)
            .setQueryParameter("bcv", adsProvider.prerollVersion)
            .setQueryParameter("build", 2002016121)
            .setAdEnvironment("app_openfm_android")
            .build()

        PrerollPlayer(
            loader,
            PlayerActivityHost(activity),
            ActivityHolder(activity),
            get(),
            PrerollPlayerListener()
        )
    }

    // Takes the initial state as a parameter, which PrerollViewModel.create supplies through
    // parametersOf.
    factory { (state: PrerollState) -> PrerollViewModel(state, get()) }
}
