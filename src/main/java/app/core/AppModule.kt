/*
 * Builds the app's shared dependencies by hand: the provide methods create objects from their
 * arguments, and callers wire the results together, for example passing provideComponentName's
 * result into provideSessionToken and provideEventFlow's flow into provideReadOnlyEventFlow. The
 * private helpers back these factories. userAgent feeds HostConfig, CoroutineErrorHandler is
 * returned as the exception handler, and AnalyticsIdProvider reads a stored user id and caches the
 * advertising id after its first lookup.
 */
package app.core

import analytics.IdentityProvider
import analytics.StatsLog
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.coroutineScope
import androidx.media3.common.util.Util
import androidx.media3.session.SessionToken
import app.jalrevik.PlaybackCommand
import app.jalrevik.PlayerState
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import config.HostConfig
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import pl.wp.android.openfm.media.player_bridge.InjectedMediaSessionService

/**
 * Manual dependency injection module.
 * Factory methods for the app's shared dependencies.
 */
class AppModule {
    /**
     * Joins Media3's user agent for the given app name with the device model, giving the form
     * "<media3 agent> / <model> / android".
     */
    private fun userAgent(context: Context): String = Util
        .getUserAgent(
            context,
            "OpenFMAndroidAuto",
        ) +
        " / " + Build.MODEL +
        " / android"

    /**
     * Handles uncaught coroutine failures by launching a new coroutine on the given scope that
     * prints the stack trace on the IO dispatcher.
     */
    private class CoroutineErrorHandler(
        private val coroutineScope: CoroutineScope,
    ) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(
            context: CoroutineContext,
            exception: Throwable,
        ) {
            coroutineScope.launch {
                withContext(Dispatchers.IO) {
                    exception.printStackTrace()
                }
            }
        }
    }

    private class AnalyticsIdProvider(
        private val context: Context,
        private val preferences: SharedPreferences,
    ) : IdentityProvider {
        /**
         * Volatile, so an id stored after a lookup on an IO thread is seen by callers on other
         * threads; null means not loaded yet or unavailable.
         */
        @Volatile
        private var cachedAdvertisingId: String? = null

        /**
         * Returns the stored id trimmed, or null when it is missing, empty or whitespace only.
         */
        override fun getUserId(): String? = preferences
            .getString(
                "android_auto_analytics_user_id",
                null,
            )?.trim()
            ?.takeIf {
                it.isNotBlank()
            }

        /**
         * The cache is returned when set; otherwise the id is loaded on IO and stored. Because a
         * null result is stored as null, the next call looks it up again.
         */
        override suspend fun getAdvertisingId(): String? =
            cachedAdvertisingId ?: withContext(Dispatchers.IO) {
                loadAnalyticsId()
            }.also {
                cachedAdvertisingId = it
            }

        // Advertising ID, or null when unavailable or ad tracking is limited.
        private fun loadAnalyticsId(): String? {
            // Any exception from the Play services lookup becomes null instead of propagating.
            val info =
                runCatching {
                    AdvertisingIdClient.getAdvertisingIdInfo(context)
                }.getOrNull()
            return info
                ?.takeUnless { it.isLimitAdTrackingEnabled }
                ?.id
                ?.takeIf {
                    it.isNotBlank()
                }
        }
    }

    fun provideSingularPrefs(context: Context): SharedPreferences = context.getSharedPreferences("singular_prefs", Context.MODE_PRIVATE)

    fun provideAnalyticsIdProvider(
        context: Context,
        sharedPreferences: SharedPreferences,
    ): IdentityProvider = AnalyticsIdProvider(context, sharedPreferences)

    /**
     * Builds fixed host settings plus the device user agent, then logs the resulting flags and
     * whether a Mux key is set, without logging the key itself.
     */
    fun provideHostConfig(context: Context): HostConfig =
        HostConfig(
            showcaseId = "app_openfm_auto_android",
            mediaAppSource = "app_openfm_auto_android",
            mediaAppVer = "4.5.1",
            deviceType = "android",
            userAgent = userAgent(context),
            muxEnvKey = "YOUR_MUX_ENV_KEY",
            mediaSn = true,
            showSrv = false,
        ).also {
            StatsLog.log(
                "host config created muxEnabled=${it.muxEnabled} muxEnvKeyPresent=${it.muxEnvKey.isNotBlank()} showSrv=${it.showSrv} mediaSn=${it.mediaSn} deviceType=${it.deviceType}",
            )
        }

    /**
     * Scope tied to the whole process lifecycle, not to a single activity.
     */
    fun provideLifecycleScope(): CoroutineScope = ProcessLifecycleOwner
        .get()
        .lifecycle
        .coroutineScope

    fun provideExceptionHandler(
        context: Context,
        coroutineScope: CoroutineScope,
    ): CoroutineExceptionHandler = CoroutineErrorHandler(coroutineScope)

    /**
     * Skips JSON fields that have no matching property and accepts relaxed, non-strict syntax.
     */
    fun provideJson(): Json =
        Json {
            ignoreUnknownKeys = true
            isLenient = true
        }

    fun provideComponentName(
        applicationContext: Context,
    ): ComponentName = ComponentName(
        applicationContext,
        InjectedMediaSessionService::class.java,
    )

    /**
     * Starts from a default PlayerState, so every collector receives a value at once.
     */
    fun provideStateFlow(): MutableStateFlow<PlayerState> = MutableStateFlow(PlayerState())

    /**
     * No replay, so late subscribers miss earlier commands; one extra buffer slot lets a command
     * be emitted without suspending while a collector is still busy.
     */
    fun provideEventFlow(): MutableSharedFlow<PlaybackCommand> = MutableSharedFlow(
        replay = 0,
        extraBufferCapacity = 1,
    )

    fun provideSessionToken(
        componentName: ComponentName,
        applicationContext: Context,
    ): SessionToken = SessionToken(
        applicationContext,
        componentName,
    )

    /**
     * Returns the same instance typed as read-only, so holders of this reference can collect but
     * not emit.
     */
    fun provideReadOnlyEventFlow(
        flow: MutableSharedFlow<PlaybackCommand>,
    ): SharedFlow<PlaybackCommand> = flow
}
