/*
 * Sets up the application process at launch: onCreate starts Koin with the remote-config, core and
 * feature module lists, then initializes settings, preferences, tracking, process-wide player
 * settings, error handlers, the ad library and script registration. Every field is a lazy Koin
 * injection, resolved on first read, so none may be read before initKoin has run. The error
 * handlers installed here each pass the throwable to reportAsError with this application as
 * context.
 */
package pl.wp.android.openfm

import android.annotation.SuppressLint
import androidx.multidex.MultiDexApplication
import com.airbnb.epoxy.EpoxyController
import io.reactivex.rxkotlin.subscribeBy
import m.f.c.a.i
import m.f.d.c_2
import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import pl.wp.android.openfm.di.adModule
import pl.wp.android.openfm.di.analyticsModule
import pl.wp.android.openfm.di.bigPlayerViewModelModule
import pl.wp.android.openfm.di.favoriteStationModule
import pl.wp.android.openfm.di.gdprAgreementDialogModule
import pl.wp.android.openfm.di.getDatabaseMigrationModule
import pl.wp.android.openfm.di.getDatabaseModule
import pl.wp.android.openfm.di.mainModule
import pl.wp.android.openfm.di.mapperModule
import pl.wp.android.openfm.di.miniPlayerModule
import pl.wp.android.openfm.di.musicWidgetModule
import pl.wp.android.openfm.di.music_service.adSocketModule
import pl.wp.android.openfm.di.music_service.mediaSessionConnectionModule
import pl.wp.android.openfm.di.music_service.musicNotificationModule
import pl.wp.android.openfm.di.music_service.musicServiceModule
import pl.wp.android.openfm.di.network.apiServicesModule
import pl.wp.android.openfm.di.network.getRetrofitModule
import pl.wp.android.openfm.di.network.mqttModule
import pl.wp.android.openfm.di.notificationModule
import pl.wp.android.openfm.di.player.playerModule
import pl.wp.android.openfm.di.radioFragmentViewModelModule
import pl.wp.android.openfm.di.remoteConfigDataModule
import pl.wp.android.openfm.di.repositoryModule
import pl.wp.android.openfm.di.searchModule
import pl.wp.android.openfm.di.servicesModule
import pl.wp.android.openfm.di.settingsFragmentModule
import pl.wp.android.openfm.di.utils.dialogModule
import pl.wp.android.openfm.di.utils.gsonModule
import pl.wp.android.openfm.di.utils.imageLoaderModule
import pl.wp.android.openfm.di.utils.rxUtilsModule
import pl.wp.android.openfm.di.utils.toastModule
import pl.wp.android.openfm.di.utils.urlProvidersModule
import pl.wp.android.openfm.di.utilsModule
import pl.wp.android.openfm.remoteconfig.di.remoteConfigModules
import pl.wp.android.openfm.utils.extensions.reportAsError
import pl.wp.player.DefaultCookiesRepository
import pl.wp.scriptorium.Scriptorium
import shared.radio.app.common.ads.tabula.setup.AdManager
import shared.radio.app.common.ads.tabula.setup.TabulaRepository
import shared.radio.app.common.utils.logging.analytics.AnalyticsLogger
import shared.radio.app.common.utils.settings.AppPreferences
import shared.radio.app.common.utils.settings.AppSettings
import shared.radio.player.PlayerSettings
import shared.radio.player.analytics.AnalyticsHolder
import shared.radio.player.config.ConfigProvider
import shared.radio.player.station.defaults.DefaultStationProvider
import shared.radio.scripts.media.MediaStore
import shared.radio.scripts.player.PlayerController

open class OpenfmApp : MultiDexApplication() {

    /**
     * Read only in initGlobalConfig, where it is published to AnalyticsHolder.
     */
    val logger: AnalyticsLogger by inject()

    val settings: AppSettings by inject()
    val preferences: AppPreferences by inject()
    val adManager: AdManager by inject()
    val tabulaRepository: TabulaRepository by inject()

    /**
     * The Disposable returned by subscribeBy is not kept, so the chain runs on its own and only
     * its failure is handled here.
     */
    @SuppressLint("CheckResult")
    fun initTabula() {
        // Ad placements are registered only after Tabula setup emits successfully; a failure in
        // either step reaches onError and is reported.
        adManager.initTabula(this@OpenfmApp)
            .flatMapCompletable { tabulaRepository.registerAdPlacements() }
            .subscribeBy(
                onError = {
                    it.reportAsError(this@OpenfmApp)
                }
            )
    }

    /**
     * Both are resolved lazily when initScriptorium first reads them, which is the last step of
     * onCreate.
     */
    val mediaStore by inject<MediaStore>()
    val playerController by inject<PlayerController>()

    /**
     * initKoin must run before settings.initialize() and every later step, because those steps
     * read injected fields and injection fails without a started Koin context.
     */
    override fun onCreate() {
        super.onCreate()
        c_2.e(this)
        initKoin()
        settings.initialize()
        preferences.initialize(this)
        initTracking()
        initGlobalConfig()
        initRxErrorHandler()
        initExceptionHandler()
        initTabula()
        initScriptorium()
    }

    /**
     * Accessing playerController and mediaStore here triggers their Koin resolution.
     */
    fun initScriptorium() {
        Scriptorium.register(playerController, mediaStore)
    }

    /**
     * Open, so a subclass can replace the module setup; an override must still start Koin, or
     * every later step of onCreate that reads an injected field fails.
     */
    open fun initKoin() {
        startKoin {

            androidLogger(level = Level.INFO)
            androidContext(this@OpenfmApp)

            // The three lists are joined into one list, with the remote-config modules first.
            modules(
                remoteConfigModules +
                        coreModules() +
                        featureModules()
            )
        }
    }

    /**
     * getRetrofitModule, getDatabaseModule and getDatabaseMigrationModule are function calls,
     * evaluated again each time coreModules() is invoked, unlike the other entries, which are
     * existing values.
     */
    fun coreModules() = listOf(
        mainModule,
        analyticsModule,
        servicesModule,
        remoteConfigDataModule,
        notificationModule,
        mapperModule,
        repositoryModule,
        imageLoaderModule,
        gsonModule,
        getRetrofitModule(),
        apiServicesModule,
        getDatabaseModule(),
        favoriteStationModule,
        adModule,
        mqttModule,
        rxUtilsModule,
        musicServiceModule,
        musicNotificationModule,
        mediaSessionConnectionModule,
        playerModule,
        urlProvidersModule,
        getDatabaseMigrationModule(),
        musicWidgetModule,
        adSocketModule,
        utilsModule
    )

    fun featureModules() = listOf(
        radioFragmentViewModelModule,
        bigPlayerViewModelModule,
        settingsFragmentModule,
        gdprAgreementDialogModule,
        miniPlayerModule,
        searchModule,
        dialogModule,
        toastModule
    )

    fun initTracking() {
        x.b.a.a.a.a(this)
    }

    /**
     * Assigns process-wide static holders, so it has to run after Koin because reading logger
     * resolves the injection. extraConfig is cleared to null explicitly.
     */
    fun initGlobalConfig() {
        AnalyticsHolder.logger = logger

        PlayerSettings.cookiesRepository = DefaultCookiesRepository(this)
        PlayerSettings.configProvider = ConfigProvider(this@OpenfmApp)
        PlayerSettings.defaultStation = DefaultStationProvider(this@OpenfmApp)
        PlayerSettings.extraConfig = null
    }

    /**
     * Every exception passed to this global handler is reported; the controller argument is
     * ignored.
     */
    fun initExceptionHandler() {
        EpoxyController.setGlobalExceptionHandler { _, exception ->
            exception.reportAsError(this@OpenfmApp)
        }
    }

    /**
     * The lambda passed here sends each throwable it receives to reportAsError.
     */
    fun initRxErrorHandler() {
        i.r0 {
            it.reportAsError(this@OpenfmApp)
        }
    }

    companion object {
        const val DEFAULT_FLAGS = 0
    }
}
