/*
 * Shows and hides a control panel view, toggling it through listener and, when autoHideEnabled,
 * hiding it 4 seconds after each show. The pending hide lives in hideTimer, and every hide and
 * every show cancels it before a show schedules a new one.
 */
package pl.wp.player.view.controlpanel.impl

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import sdk.player.core.schedulers.SchedulersWrapper
import sdk.player.core.view.controlpanel.presenter.ControlPanelView
import java.util.concurrent.TimeUnit

internal class ControlPanelVisibilityManager(
    internal val view: ControlPanelView,
    internal val schedulersWrapper: SchedulersWrapper
) {
    var autoHideEnabled: Boolean = false
    private var hideTimer: Disposable? = null

    val listener: () -> Unit = {
        when (view.isControlPanelVisible) {
            true -> hidePanel()
            false -> showPanel()
        }
    }

    fun disableAutoHide() {
        autoHideEnabled = false
        cancelHideTimer()
    }

    fun hidePanel() {
        view.hideControlPanel()
        cancelHideTimer()
    }

    fun scheduleAutoHide() {
        if (autoHideEnabled) {
            // delay runs on RxJava's computation scheduler by default, so observeOn moves the hide
            // back to the main scheduler.
            hideTimer = Observable.just(Unit)
                .delay(4, TimeUnit.SECONDS)
                .observeOn(schedulersWrapper.mainScheduler)
                .subscribe { hidePanel() }
        }
    }

    fun showPanel() {
        view.showControlPanel()
        view.onControlPanelShown()

        cancelHideTimer()
        scheduleAutoHide()
    }

    private fun cancelHideTimer() {
        hideTimer?.dispose()
    }
}
