/*
 * Runs the main screen's startup work and manages its state through MvRx. When the view model is
 * created, it starts background jobs: database migration, GDPR cookie migration and persistence,
 * interstitial ad capping and push subscription. Each job subscribes on the IO scheduler, reports
 * errors, and leaves the state unchanged. It also decides whether to show a GDPR agreement. The
 * request to show it is stored in MainState's showGdprAgreementRequest, set by
 * openGdprAgreementOnValue, and cleared by onGdprCanceled or by a completed onGdprAgreementClosed.
 */
package pl.wp.android.openfm.ui.main

import com.airbnb.mvrx.MvRxViewModelFactory
import com.airbnb.mvrx.ViewModelContext

import core.android.app.base.domain.model.gdpr.Agreements
import core.android.app.base.domain.usecase.ads.InterstitialAdCapping
import core.android.app.base.domain.usecase.gdpr.GetGdprAgreements
import core.android.app.base.domain.usecase.gdpr.MigrateGdprAgreementCookieOnce
import core.android.app.base.domain.usecase.gdpr.PersistGdprCookieForVendorsOnce
import core.android.app.base.domain.usecase.gdpr.ShouldShowGdprAgreement
import core.android.app.base.domain.usecase.migration.MigrationHelper
import core.android.app.base.domain.usecase.push.PushNotificationSubscriber
import core.android.app.base.ui.usecase.AgreementsUpdater
import core.android.app.base.ui.viewmodel.BaseViewModel

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

import pl.wp.android.openfm.utils.extensions.reportAsError

class MainViewModel(
    initialState: MainState,
    private val shouldShowGdprAgreement: ShouldShowGdprAgreement,
    private val getGdprAgreements: GetGdprAgreements,
    private val setInterstitialAdCappingOnFirstLaunch: InterstitialAdCapping,
    private val migrateOldDatabaseIfNeeded: MigrationHelper,
    private val subscribeToPushNotificationIfEnabled: PushNotificationSubscriber,
    private val updateAgreements: AgreementsUpdater,
    private val migrateGdprAgreementCookieOnce: MigrateGdprAgreementCookieOnce,
    private val persistGdprCookieForVendorsOnce: PersistGdprCookieForVendorsOnce
) : BaseViewModel<MainState>(initialState) {

    /**
     * MvRx calls this factory to build the view model, and it hands construction to Koin with the
     * initial state as a parameter, so every other constructor argument comes from the dependency
     * graph.
     */
    companion object : MvRxViewModelFactory<MainViewModel, MainState> {

        @JvmStatic
        override fun create(viewModelContext: ViewModelContext, state: MainState): MainViewModel {
            val activity = viewModelContext.activity
            // The delegated property resolves lazily, so Koin builds the instance only when it is
            // read on the next line.
            val viewModel: MainViewModel by activity.inject { parametersOf(state) }
            return viewModel
        }
    }

    /**
     * The jobs start in this sequence, but each subscribes on the IO scheduler, so none of them
     * waits for the previous one to finish.
     */
    init {
        migrateOldDatabase()
        migrateGdprAgreementCookie()
        persistGdprCookieForVendors()
        initInterstitialCapping()
        enablePushMessagingIfNeeded()
        openGdprAgreementIfNeeded()
    }

    private fun enablePushMessagingIfNeeded() {
        // The reducer returns the unchanged state, so only the side effect matters here; this
        // method also runs again after the agreements are updated in onGdprAgreementClosed.
        subscribeToPushNotificationIfEnabled()
            .subscribeOn(Schedulers.io())
            .doOnError { it.reportAsError(this) }
            .execute { this }
    }

    private fun migrateOldDatabase() {
        migrateOldDatabaseIfNeeded()
            .subscribeOn(Schedulers.io())
            .doOnError { it.reportAsError(this) }
            .execute { this }
    }

    private fun migrateGdprAgreementCookie() {
        migrateGdprAgreementCookieOnce()
            .subscribeOn(Schedulers.io())
            .doOnError { it.reportAsError(this) }
            .execute { this }
    }

    private fun persistGdprCookieForVendors() {
        persistGdprCookieForVendorsOnce()
            .subscribeOn(Schedulers.io())
            .doOnError { it.reportAsError(this) }
            .execute { this }
    }

    private fun initInterstitialCapping() {
        setInterstitialAdCappingOnFirstLaunch()
            .subscribeOn(Schedulers.io())
            .doOnError { it.reportAsError(this) }
            .execute { this }
    }

    private fun openGdprAgreementIfNeeded() {
        // The filter drops a false answer, so getGdprAgreements is not called, nothing is emitted
        // and no request is created; a request made here cannot be cancelled by the user.
        openGdprAgreementOnValue(
            gainAgreements = {
                shouldShowGdprAgreement()
                    .filter { it }
                    .flatMap { getGdprAgreements() }
                    .toObservable()
            },
            cancelable = false
        )
    }

    /**
     * Unlike the startup path, this fetches the agreements without asking whether they are needed,
     * and the resulting request can be cancelled.
     */
    fun openGdprAgreement() {
        openGdprAgreementOnValue(
            gainAgreements = {
                getGdprAgreements()
                    .toObservable()
            },
            cancelable = true
        )
    }

    private fun openGdprAgreementOnValue(
        gainAgreements: () -> Observable<Agreements>,
        cancelable: Boolean
    ) {
        // The pending-request check reads the current state, so at most one request is held at a
        // time.
        withState { oldState ->
            // A request that is already pending is not replaced
            if (oldState.showGdprAgreementRequest != null) {
                return@withState
            }
            // Because request() unwraps the Async value, the field is null while Loading or after
            // a Fail, and holds the request only after Success.
            gainAgreements()
                .subscribeOn(Schedulers.io())
                .map { ShowGdprAgreementRequest(it.agreements, cancelable) }
                .doOnError { it.reportAsError(this) }
                .execute { request -> copy(showGdprAgreementRequest = request()) }
        }
    }

    /**
     * The animation flag stays true until disableBackgroundAnimation resets it.
     */
    fun setAppBackgroundWithAnimation(url: String) {
        setState {
            copy(
                appBackgroundUrl = url,
                backgroundAnimationEnabled = true
            )
        }
    }

    fun disableBackgroundAnimation() {
        setState {
            copy(backgroundAnimationEnabled = false)
        }
    }

    /**
     * Clearing the request lets openGdprAgreementOnValue create a new one.
     */
    fun onGdprCanceled() {
        setState {
            copy(showGdprAgreementRequest = null)
        }
    }

    /**
     * While the update is loading, or if it fails, the reducer keeps the state, so
     * showGdprAgreementRequest stays set and further open requests are ignored.
     */
    fun onGdprAgreementClosed() {
        updateAgreements()
            .subscribeOn(Schedulers.io())
            .doOnError { it.reportAsError(this) }
            .execute {
                // Once the agreements are updated, push messaging may be enabled and the request cleared
                if (it.complete) {
                    enablePushMessagingIfNeeded()
                    copy(showGdprAgreementRequest = null)
                } else {
                    this
                }
            }
    }
}
