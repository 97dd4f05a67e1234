/*
 * When invoked, tells the presenter's view that casting is available, but only if PlayerSettings
 * holds a non-null cast context.
 */
package pl.wp.player.view.controlpanel.impl

import sdk.player.core.PlayerSettings
import sdk.player.core.view.controlpanel.presenter.ControlPanelPresenterImpl

internal class ControlPanelPresenterImplSetUpGoogleCastLambda(private val presenter: ControlPanelPresenterImpl) :
    () -> Unit {
    override fun invoke() {
        PlayerSettings.castContext?.let {
            presenter.view.onCastAvailable()
        }
    }
}
