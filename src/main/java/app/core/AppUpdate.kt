/*
 * Asks Google Play whether an update is available and, if so, starts the in-app update flow. The
 * lookup is capped at five seconds. A timeout or a lookup error ends with false, and errors are
 * logged and added as a Sentry breadcrumb. The update type is chosen from the update's priority.
 * The function returns true only when starting the flow did not throw.
 */
package app.core

import android.app.Activity
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import io.sentry.Sentry
import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Checks Google Play for an available update and, if the update type is
 * allowed, starts the in-app update flow.
 * Returns true if the update flow was started.
 */
suspend fun checkForUpdate(activity: Activity): Boolean {
    val appUpdateManager = AppUpdateManagerFactory.create(activity)
    val appUpdateInfo =
        try {
            withTimeoutOrNull(TimeUnit.SECONDS.toMillis(5)) {
                appUpdateManager.appUpdateInfo.await()
            }
        } catch (t: CancellationException) {
            throw t
        } catch (e: Exception) {
            SentryLogcatAdapter.e("AppUpdate", "App update check failed", e)
            Sentry.addBreadcrumb("App update check failed: ${e.javaClass.simpleName}: ${e.message}")
            null
        } ?: return false

    if (
        appUpdateInfo.updateAvailability() !=
        UpdateAvailability.UPDATE_AVAILABLE
    ) {
        return false
    }

    // Priority 4 or 5 with IMMEDIATE allowed chooses IMMEDIATE; for example, priority 3 falls back
    // to FLEXIBLE.
    val isImmediate =
        appUpdateInfo.updatePriority() >=
            4 &&
            appUpdateInfo.isUpdateTypeAllowed(
                AppUpdateType.IMMEDIATE,
            )
    val updateType =
        if (isImmediate) AppUpdateType.IMMEDIATE else AppUpdateType.FLEXIBLE

    // Checked again because FLEXIBLE, the fallback, may itself be disallowed.
    if (!appUpdateInfo.isUpdateTypeAllowed(updateType)) {
        return false
    }

    return try {
        val requestCode = 123
        Sentry.addBreadcrumb("Starting app update flow: type=$updateType")
        appUpdateManager.startUpdateFlowForResult(
            appUpdateInfo,
            activity,
            AppUpdateOptions
                .newBuilder(updateType)
                .setAllowAssetPackDeletion(true)
                .build(),
            requestCode,
        )
        true
    } catch (e: Exception) {
        Sentry.captureException(e)
        false
    }
}
