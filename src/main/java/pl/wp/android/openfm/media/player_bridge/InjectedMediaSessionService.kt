/*
 * Runs the app's Media3 library session, which exposes one StateDrivenPlayer to media controllers
 * along with a browsable tree of station folders and favourites built from StationRepository.
 * Android Auto presence is tracked two ways: automotive controller packages connecting and
 * disconnecting, and CarConnection type changes. Both feed scheduleAndroidAutoDisconnect, whose
 * grace timer is either cancelled by a reconnect or ends in handleAndroidAutoDisconnected. When a
 * car connects, the catalog is refreshed, the browse tree is re-announced and a resume station is
 * chosen and played. Requests from the phone UI (skip, play, pause, a named station) arrive as
 * flows and are applied to the same player, while controllers, pendingDisconnectJob and the
 * wake-lock flags are shared by session callbacks and serviceScope coroutines.
 */
package pl.wp.android.openfm.media.player_bridge

import analytics.StatsLog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import androidauto.AndroidAutoState
import androidauto.FavoritesRefreshRequest
import androidauto.PhoneUiPlaybackSync
import androidx.car.app.connection.CarConnection
import androidx.core.app.NotificationCompat
import androidx.core.net.toUri
import androidx.lifecycle.Observer
import androidx.media3.common.HeartRating
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.Rating
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import dagger.hilt.android.EntryPointAccessors
import io.sentry.Sentry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.guava.future
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import app.jalrevik.PlayerState
import app.jalrevik.Station
import app.jalrevik.StationCategory
import app.nowplaying.ServiceDependencies
import app.nowplaying.mimeTypeForUrl
import app.nowplaying.paginate
import app.nowplaying.playerCommandName
import prefs.PlaybackSessionStore
import resources.R

/**
 * The service lives from onCreate to onDestroy. Its dependencies come from a Hilt entry point
 * unless they were set beforehand, and every lateinit below must be assigned by the time
 * initializeDependencies returns.
 */
@UnstableApi
class InjectedMediaSessionService : MediaLibraryService() {
    /**
     * Coroutines launched here run on the main thread, and SupervisorJob keeps one failed child
     * from cancelling the others. The scope is cancelled in onDestroy, which also ends
     * pendingDisconnectJob and the flow collectors.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Null until onCreate builds it and again after onDestroy. It stays null if building throws,
     * and onGetSession then hands controllers null.
     */
    private var session: MediaLibrarySession? = null
    /**
     * Held while playback is in the foreground; playbackResourcesAcquired records whether the last
     * acquire actually left it held.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    private lateinit var customPlayer: StateDrivenPlayer
    private lateinit var playerState: MutableStateFlow<PlayerState>
    private lateinit var stationRepository: StationRepository
    private lateinit var androidAutoState: AndroidAutoState
    private lateinit var phoneUiPlaybackSyncState: PhoneUiPlaybackSync
    private lateinit var playbackSessionStore: PlaybackSessionStore
    /**
     * Package names of connected automotive controllers, plus the marker __debug_android_auto__
     * during a debug simulation. Because this is a set, a package that connects twice counts once.
     * Any entry means Android Auto is still present for shouldSkipAndroidAutoDisconnect.
     */
    private val controllers = LinkedHashSet<String>()
    /**
     * Set on the first onStartCommand and afterwards only reported in logs.
     */
    private var serviceStarted = false
    /**
     * True from a successful startForeground until stopForegroundPlaceholder next runs.
     */
    private var foregroundPlaceholderActive = false
    /**
     * Guards acquireWakeLock against repeat calls and is reset to false by releaseWakeLock.
     */
    private var playbackResourcesAcquired = false
    private var carConnectionObserver: CarConnection? = null
    /**
     * Last type seen from CarConnection, or null before the first emission. A car-connection
     * disconnect timer reads it when it expires.
     */
    private var carConnectionType: Int? = null
    /**
     * Holds at most one disconnect timer: scheduling a new one cancels the old, and a reconnect or
     * an active car connection cancels it.
     */
    private var pendingDisconnectJob: Job? = null

    /**
     * Records whether the last buildRootChildren found any favourites. It is null until the root
     * has been built once, so the first favourites emission always re-announces the root.
     */
    @Volatile
    private var favoritesAvailable: Boolean? = null

    // Counts controller-issued playback commands listed in PLAYER_COMMAND_CODES
    @Volatile
    private var playerCommandCount = 0L

    companion object {
        private const val TAG = "OpenFMService"
        private const val FOREGROUND_NOTIFICATION_ID = 1001
        /**
         * Wait after the last automotive controller leaves before disconnect handling runs; a
         * controller that drops and reconnects within 4000 ms leaves playback untouched.
         */
        private const val DISCONNECT_GRACE_PERIOD_MS = 4000L
        /**
         * Shorter wait used when CarConnection reports NOT_CONNECTED. This path never gets the
         * extra 20000 ms, so handling runs 1500 ms after the report unless the type changes back
         * first.
         */
        private const val NO_CAR_DISCONNECT_GRACE_PERIOD_MS = 1500L

        /**
         * Only these commands bump playerCommandCount. A command outside the set, such as a volume
         * change, never blocks autoplay on connect.
         */
        private val PLAYER_COMMAND_CODES = setOf(
            Player.COMMAND_PLAY_PAUSE,
            Player.COMMAND_STOP,
            Player.COMMAND_SEEK_TO_PREVIOUS,
            Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
            Player.COMMAND_SEEK_TO_NEXT,
            Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
            Player.COMMAND_SEEK_TO_MEDIA_ITEM,
            Player.COMMAND_SET_MEDIA_ITEM,
            Player.COMMAND_CHANGE_MEDIA_ITEMS,
        )

        /**
         * A controller counts as Android Auto only when its package name exactly matches one of
         * these.
         */
        private val ANDROID_AUTO_PACKAGES = setOf(
            "com.google.android.projection.gearhead",
            "com.android.car.media",
            "com.google.android.apps.automotive.media",
        )

        /**
         * Groups with these slugs are gathered under the genres section of the browse root instead
         * of being listed at the top level.
         */
        private val GENRE_SLUGS = setOf(
            "pop",
            "rock-metal",
            "hip-hop",
            "elektronika",
            "alternatywa",
            "jazz",
            "muzyka-klasyczna",
            "disco-polo",
            "reggae",
            "rnb",
        )
    }

    /**
     * Dependencies must exist before the session wraps customPlayer. The flow observers start only
     * after the session is built, so their first notifications reach a live session.
     */
    override fun onCreate() {
        super.onCreate()
        logInfo("onCreate() service instance=${System.identityHashCode(this)}")
        StatsLog.log("MediaSessionService onCreate instance=${System.identityHashCode(this)}")

        initializeDependencies()
        // Registered independently of the session, so car connection changes are still tracked if
        // building the session below fails.
        registerCarConnectionObserver()

        // Uses the same channel id as startForegroundPlaceholder, so the media notification and
        // the placeholder share one channel.
        val notificationProvider =
            DefaultMediaNotificationProvider
                .Builder(this)
                .setChannelId("open_fm_silent_channel")
                .setChannelName(R.string.media_notification_channel_name)
                .build()

        setMediaNotificationProvider(notificationProvider)

        try {
            // With a null slug the intent has no data URI, so tapping the session opens
            // LauncherActivity without naming a station.
            val sessionActivityIntent = buildStationIntent(null)
            val sessionActivityPI =
                PendingIntent.getActivity(
                    this,
                    0,
                    sessionActivityIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )

            session =
                MediaLibrarySession
                    .Builder(this, customPlayer, SessionCallback())
                    .setSessionActivity(sessionActivityPI)
                    .build()
            logInfo("MediaLibrarySession created session=${System.identityHashCode(session)}")

            customPlayer.prepare()

            startPhoneUiSyncObserver()
            startStationObserver()
        } catch (e: Exception) {
            Log.e(TAG, "Error onCreate MediaSession", e)
            Sentry.captureException(e)
        }
    }

    /**
     * Only customPlayer is checked. If anything assigned it before onCreate, all the other
     * lateinit fields are assumed set as well, and none of them is read from the entry point.
     */
    private fun initializeDependencies() {
        if (this::customPlayer.isInitialized) {
            logInfo("Dependencies provided before onCreate")
            return
        }

        val dependencies = EntryPointAccessors.fromApplication(applicationContext, ServiceDependencies::class.java)

        customPlayer = dependencies.customPlayer()
        playerState = dependencies.playerState()
        stationRepository = dependencies.stationRepository()
        androidAutoState = dependencies.androidAutoState()
        phoneUiPlaybackSyncState = dependencies.phoneUiPlaybackSyncState()
        playbackSessionStore = dependencies.playbackSessionStore()
        logInfo("Dependencies initialized")
        StatsLog.log(
            "Dependencies initialized currentSlug=${playerState.value.currentStationSlug} " +
                "persistedSlug=${playbackSessionStore.persistedSlug()} " +
                "aaConnected=${androidAutoState.connected.value}",
        )
    }

    /**
     * observeForever has no lifecycle owner, so the listener stays attached until onDestroy
     * removes it. If construction throws, carConnectionObserver stays null and only controller
     * callbacks drive disconnects.
     */
    private fun registerCarConnectionObserver() {
        try {
            val carConnection = CarConnection(applicationContext)
            carConnection.type.observeForever(carConnectionListener)
            carConnectionObserver = carConnection
            logInfo("CarConnection observer registered")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to observe CarConnection; controller callbacks remain active", e)
            Sentry.captureException(e)
        }
    }

    /**
     * collectLatest lets a new skip request cancel a skip that is still refreshing the catalog, so
     * rapid presses end on the last requested step.
     */
    private fun startPhoneUiSyncObserver() {
        serviceScope.launch {
            phoneUiPlaybackSyncState.skipRequests().collectLatest { step ->
                skipPhoneUiStation(step)
            }
        }
        // Uses plain collect, unlike the skip collector, so every transport request runs to
        // completion in arrival order.
        serviceScope.launch {
            // Play and pause from the phone UI drive this player; a named station is played here.
            phoneUiPlaybackSyncState.transportRequests().collect { (play, slug) ->
                if (slug != null) withContext(Dispatchers.IO) { stationRepository.refreshCatalog() }
                // A slug that is null or not in the catalog falls through to a plain play or pause
                // of whatever is loaded.
                val station = slug?.let(stationRepository::findStationBySlug)
                when {
                    station != null -> playStation(station, launchApp = false, autoPlay = true)
                    play -> customPlayer.play()
                    else -> customPlayer.pause()
                }
            }
        }
    }

    /**
     * Each change of favourite ids rechecks whether any favourites exist. Only a flip between none
     * and some changes the root list, so only then is the root re-announced; the favourites folder
     * is re-announced on every change.
     */
    private fun startStationObserver() {
        serviceScope.launch {
            stationRepository.favoriteIdsState.collectLatest {
                val hasFavorites = stationRepository.favoriteStations().isNotEmpty()
                if (favoritesAvailable != hasFavorites) {
                    notifyRootChildrenChanged()
                }
                session?.notifyChildrenChanged("favorites", stationRepository.favoriteStations().size, createLibraryParams())
            }
        }
    }

    /**
     * Runs for every CarConnection emission, delivered through the observeForever listener.
     */
    private fun applyCarConnectionType(type: Int) {
        carConnectionType = type
        logInfo("CarConnection type changed type=${carConnectionTypeName(type)}($type)")

        when (type) {
            CarConnection.CONNECTION_TYPE_NOT_CONNECTED -> {
                // During a debug simulation no real car is connected, so NOT_CONNECTED is expected
                // and ignored while the marker is present.
                if (controllers.contains("__debug_android_auto__")) {
                    logInfo("Ignoring CarConnection disconnect during debug Android Auto simulation")
                    return
                }

                // Acts only if Android Auto was marked connected. Playback is parked first, then a
                // 1500 ms timer decides whether full disconnect handling runs.
                if (androidAutoState.connected.value) {
                    customPlayer.parkRetainedNativePlaybackForDisconnect()
                    scheduleAndroidAutoDisconnect("car-connection-not-connected")
                }
            }

            // An active native or projection connection cancels any pending timer, including one
            // started by a controller disconnect.
            CarConnection.CONNECTION_TYPE_NATIVE,
            CarConnection.CONNECTION_TYPE_PROJECTION -> {
                if (pendingDisconnectJob?.isActive == true) {
                    logInfo("Cancelling pending disconnect because CarConnection is active")
                }
                pendingDisconnectJob?.cancel()
                pendingDisconnectJob = null
            }
        }
    }

    /**
     * Kept as a field so onDestroy can remove the same instance that was registered.
     */
    private val carConnectionListener =
        Observer<Int> { type ->
            applyCarConnectionType(type)
        }

    /**
     * Teardown runs in order: flags and observers first, then the wake lock and foreground state,
     * then the scope, and last the player and session. Cancelling serviceScope before releasing
     * the player keeps the coroutines launched here from resuming against a released player.
     */
    override fun onDestroy() {
        logBreadcrumb("onDestroy")
        StatsLog.logWarning(
            "MediaSessionService onDestroy aaCount=${controllers.size} " +
                "currentSlug=${playerState.value.currentStationSlug} " +
                "mode=${playerState.value.playbackMode} " +
                "playbackState=${playerState.value.playbackState}",
        )

        // Cleared unconditionally, so other readers of androidAutoState see no connection once the
        // service is gone.
        androidAutoState.setConnected(false)

        carConnectionObserver?.type?.removeObserver(carConnectionListener)
        carConnectionObserver = null
        controllers.clear()
        pendingDisconnectJob?.cancel()
        releaseWakeLock()
        stopForegroundPlaceholder()

        serviceScope.cancel()

        session?.let {
            it.player.release()
            it.release()
        }
        session = null

        super.onDestroy()
    }

    /**
     * Hands the single session to every controller, and hands null when onCreate failed to build
     * it.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? {
        logInfo(
            "onGetSession package=${controllerInfo.packageName} " +
                "controller=${controllerInfo.controllerVersion} " +
                "interface=${controllerInfo.interfaceVersion} " +
                "hasSession=${session != null}",
        )
        return session
    }

    override fun onLowMemory() {
        logBreadcrumb("onLowMemory")
        super.onLowMemory()
    }

    /**
     * Custom actions are intercepted here; everything else, such as media button intents, goes to
     * the MediaLibraryService implementation.
     */
    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        logInfo("onStartCommand action=${intent?.action} startId=$startId debuggable=${isDebuggableBuild()}")
        val action = intent?.action
        // Computed only for the breadcrumb below.
        val mediaKey = intent?.let(::extractMediaKeyCode)
        val extras = intent?.extras
        val aaConnected = androidAutoState.connected.value
        val currentState = playerState.value
        Sentry.addBreadcrumb(
            "Service onStartCommand action=$action mediaKey=$mediaKey " +
                "extras=${extras?.keySet()} startId=$startId flags=$flags " +
                "alreadyStarted=$serviceStarted foregroundPlaceholder=$foregroundPlaceholderActive " +
                "aaConnected=$aaConnected mode=${currentState.playbackMode} " +
                "state=${currentState.playbackState}",
            "service",
        )

        if (!serviceStarted) {
            serviceStarted = true
            logInfo("Service started via onStartCommand; foreground promotion deferred")
        }

        // The car mode exit action skips the grace timer and disconnects at once. START_NOT_STICKY
        // asks the system not to recreate the service for it.
        if (intent?.action == "pl.wp.android.openfm.action.SYSTEM_CAR_MODE_EXIT") {
            logBreadcrumb("onStartCommand received car mode exit; forcing Android Auto disconnect handling")
            handleAndroidAutoDisconnected()
            return START_NOT_STICKY
        }

        // A handled debug action returns START_STICKY without calling super.
        if (handleDebugIntent(intent)) {
            logInfo("onStartCommand handled debug simulation action=${intent?.action}")
            return START_STICKY
        }

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Returns a key code only for ACTION_MEDIA_BUTTON intents whose extra is a KeyEvent. Any other
     * action, or a missing or mistyped extra, gives null.
     */
    private fun extractMediaKeyCode(intent: Intent): Int? =
        if (intent.action == Intent.ACTION_MEDIA_BUTTON) {
            (intent.extras?.get(Intent.EXTRA_KEY_EVENT) as? KeyEvent)?.keyCode
        } else {
            null
        }

    /**
     * Debug actions are honoured only in builds with FLAG_DEBUGGABLE; elsewhere they return false
     * and fall through to normal start handling. A blank or whitespace-only slug extra becomes
     * null after trim.
     */
    private fun handleDebugIntent(intent: Intent?): Boolean {
        return when (intent?.action) {
            "pl.wp.android.openfm.debug.action.SIMULATE_ANDROID_AUTO_CONNECT" -> {
                if (!isDebuggableBuild()) {
                    false
                } else {
                    simulateAndroidAutoConnect(
                        requestedSlug = intent.getStringExtra("pl.wp.android.openfm.debug.extra.STATION_SLUG")?.trim()?.takeIf { it.isNotBlank() },
                        autoplay = intent.getBooleanExtra("pl.wp.android.openfm.debug.extra.AUTOPLAY", false),
                    )
                    true
                }
            }

            "pl.wp.android.openfm.debug.action.SIMULATE_ANDROID_AUTO_DISCONNECT" -> {
                if (!isDebuggableBuild()) {
                    false
                } else {
                    simulateAndroidAutoDisconnect()
                    true
                }
            }

            else -> {
                false
            }
        }
    }

    /**
     * Stands in for a real car connection. The marker controller keeps
     * shouldSkipAndroidAutoDisconnect and applyCarConnectionType from tearing state down, and the
     * service is promoted to foreground here directly.
     */
    private fun simulateAndroidAutoConnect(
        requestedSlug: String?,
        autoplay: Boolean,
    ) {
        pendingDisconnectJob?.cancel()
        pendingDisconnectJob = null

        controllers += "__debug_android_auto__"
        androidAutoState.setConnected(true)
        ensureForegroundService()
        Log.i(TAG, "Debug AA connect simulated requestedSlug=$requestedSlug autoplay=$autoplay aaCount=${controllers.size}")
        StatsLog.log("Debug AA connect simulated requestedSlug=$requestedSlug autoplay=$autoplay aaCount=${controllers.size}")

        // After the catalog refresh the fallbacks run in order: an explicitly requested station,
        // then retained native playback, then the resume station. The resume step runs only if the
        // refresh succeeded.
        serviceScope.launch {
            val catalogFetchSucceeded =
                withContext(Dispatchers.IO) {
                    stationRepository.refreshCatalog()
                }
            Log.i(
                TAG,
                "Debug AA connect catalog fetch success=$catalogFetchSucceeded " +
                    "stations=${stationRepository.stations.size} groups=${stationRepository.categories.size}",
            )

            if (catalogFetchSucceeded) {
                notifyRootChildrenChanged()
                session?.notifyChildrenChanged("favorites", stationRepository.favoriteStations().size, createLibraryParams())
            }

            val requestedStation = requestedSlug?.let(stationRepository::findStationBySlug)
            if (requestedSlug != null && requestedStation == null) {
                Log.w(TAG, "Debug AA connect requested unknown station slug=$requestedSlug")
            }

            if (requestedStation != null) {
                playStation(requestedStation, launchApp = false, autoPlay = autoplay)
                return@launch
            }

            if (customPlayer.hasRetainedNativePlayback()) {
                val restored = customPlayer.restoreRetainedNativePlaybackForAndroidAuto()
                Log.i(TAG, "Debug AA connect restored retained native playback: restored=$restored")
                return@launch
            }

            if (catalogFetchSucceeded) {
                resolveResumeStation()?.let {
                    // Autoplays when asked to, when the player was already PLAYING, or when the
                    // store says to resume on connect. For example, autoplay=false with any state
                    // other than PLAYING and resumeOnConnect()=true still autoplays.
                    val resumeAutoplay = autoplay ||
                        playerState.value.playbackState == PlayerState.PlaybackState.PLAYING ||
                        playbackSessionStore.resumeOnConnect()
                    Log.i(TAG, "Debug AA connect preparing resume station=${it.slug} autoplay=$resumeAutoplay")
                    playStation(it, launchApp = false, autoPlay = resumeAutoplay)
                }
            }
        }
    }

    /**
     * Cancels any real timer first, so the simulated disconnect is handled exactly once and
     * immediately.
     */
    private fun simulateAndroidAutoDisconnect() {
        pendingDisconnectJob?.cancel()
        pendingDisconnectJob = null
        Log.i(
            TAG,
            "Debug AA disconnect simulated currentSlug=${playerState.value.currentStationSlug} " +
                "mode=${playerState.value.playbackMode}",
        )
        StatsLog.log(
            "Debug AA disconnect simulated currentSlug=${playerState.value.currentStationSlug} " +
                "mode=${playerState.value.playbackMode}",
        )
        handleAndroidAutoDisconnected()
    }

    /**
     * The catalog is refreshed first so findAdjacentStation sees current stations. With no current
     * station, or no neighbour found, the resume station is used instead; if that is also null,
     * the request is logged and dropped. autoPlay stays true only when something was already
     * playing, so a skip while stopped passes false.
     */
    private suspend fun skipPhoneUiStation(step: Int) {
        withContext(Dispatchers.IO) {
            stationRepository.refreshCatalog()
        }
        val currentSlug = playerState.value.currentStationSlug
        val targetStation =
            if (currentSlug != null) {
                stationRepository.findAdjacentStation(currentSlug, step) ?: resolveResumeStation()
            } else {
                resolveResumeStation()
            }
        if (targetStation == null) {
            Log.w(TAG, "Phone UI sync requested skip with no resolvable station")
            StatsLog.logWarning(
                "skipPhoneUiStation ignored, no target station step=$step currentSlug=$currentSlug " +
                    "catalogLoaded=${stationRepository.hasStations()}",
            )
            return
        }
        val autoPlay = customPlayer.isNativePlaybackActive() ||
            playerState.value.playbackState == PlayerState.PlaybackState.PLAYING
        Log.i(
            TAG,
            "Phone UI sync -> Android Auto ${if (step >= 0) "next" else "previous"} station=${targetStation.slug} autoplay=$autoPlay",
        )
        StatsLog.log("skipPhoneUiStation step=$step currentSlug=$currentSlug -> ${targetStation.slug} autoplay=$autoPlay")
        playStation(targetStation, launchApp = false, autoPlay = autoPlay)
    }

    /**
     * By default the app is launched only when Android Auto is not connected. Main.immediate runs
     * the body without re-dispatching when the caller is already on the main thread, as
     * serviceScope coroutines are.
     */
    private suspend fun playStation(
        station: Station,
        launchApp: Boolean = !androidAutoState.connected.value,
        autoPlay: Boolean = false,
    ) {
        withContext(Dispatchers.Main.immediate) {
            customPlayer.playStation(station, autoPlay)
            if (launchApp) {
                openAppWithFullScreenIntent(station.slug)
            }
        }
    }

    /**
     * Removing the app's task pauses and stops the player and stops the service, whether or not
     * Android Auto is connected.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        logBreadcrumb("onTaskRemoved action=${rootIntent?.action}")
        val player = session?.player
        player?.pause()
        player?.stop()
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onTrimMemory(level: Int) {
        logBreadcrumb("onTrimMemory level=$level")
        super.onTrimMemory(level)
    }

    /**
     * Media3 calls this on each notification update. The wake lock is taken once when foreground
     * is required, and released only when foreground is not required and playWhenReady is false. A
     * stall with playWhenReady still true therefore keeps the lock.
     */
    override fun onUpdateNotification(
        session: MediaSession,
        startInForegroundRequired: Boolean,
    ) {
        logInfo("onUpdateNotification startInForegroundRequired=$startInForegroundRequired")
        super.onUpdateNotification(session, startInForegroundRequired)

        if (startInForegroundRequired) {
            if (!playbackResourcesAcquired) {
                acquireWakeLock()
                // Records whether acquisition worked; a failed acquire leaves this false, so the
                // next update tries again.
                playbackResourcesAcquired = wakeLock?.isHeld == true
            }
        } else {
            if (!session.player.playWhenReady) {
                releaseWakeLock()
            }
        }
    }

    /**
     * Session and library callbacks, declared inner so they share the service's controllers set,
     * dependencies and scope.
     */
    inner class SessionCallback : MediaLibrarySession.Callback {

        /**
         * Every controller is accepted with the default session, library and player commands; only
         * automotive packages change service state.
         */
        override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
        ): MediaSession.ConnectionResult {
            logInfo(
                "onConnect package=${controller.packageName} " +
                    "controller=${controller.controllerVersion} " +
                    "interface=${controller.interfaceVersion} hints=${controller.connectionHints}",
            )
            Sentry.addBreadcrumb("Session controller connected package=${controller.packageName}", "service")
            val sessionCommands = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS
            val playerCommands = MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS
            val isAutomotive = isAutomotivePackage(controller.packageName)
            // Snapshot for the resume check below, which tells whether the car sent its own
            // playback command while the catalog loaded. For example, if the count is 7 here and a
            // play press makes it 8, autoPlay is passed as false.
            val commandCountAtConnect = playerCommandCount
            var addedController = false

            if (isAutomotive) {
                // Any automotive connect cancels a pending disconnect timer, even one started by a
                // different package.
                pendingDisconnectJob?.cancel()
                pendingDisconnectJob = null
                addedController = controllers.add(controller.packageName)
                logInfo("External controller connected: ${controller.packageName} (count=${controllers.size}, added=$addedController)")
                // True for the first tracked package, and also for a repeat connect while that
                // package is the only one. The request reuse in requestFavoritesRefresh absorbs a
                // quick repeat.
                if (controllers.size == 1) {
                    androidAutoState.setConnected(true)
                    requestFavoritesRefresh("aa-connect")
                }
                logInfo("AA controller accepted package=${controller.packageName}")
            } else {
                logInfo("Non-AA controller connected: ${controller.packageName}")
            }

            serviceScope.launch {
                // A repeat connect of an already tracked package does no catalog, restore or
                // resume work.
                if (!isAutomotive || !addedController) {
                    return@launch
                }

                // The catalog is loaded first, so the car's root, favourites and resume station
                // have stations to show.
                if (withContext(Dispatchers.IO) { stationRepository.refreshCatalog() }) {
                    notifyRootChildrenChanged()
                    this@InjectedMediaSessionService.session?.notifyChildrenChanged("favorites", stationRepository.favoriteStations().size, createLibraryParams())
                }

                // A retained native stream takes priority over choosing a resume station; if
                // restoring fails, the resume path below runs instead.
                if (customPlayer.hasRetainedNativePlayback()) {
                    val restored = customPlayer.restoreRetainedNativePlaybackForAndroidAuto()
                    logInfo("Restored retained native playback on controller connect package=${controller.packageName} restored=$restored")
                    if (restored) {
                        return@launch
                    }
                }

                // With an empty catalog there is no station at all, and playback is left
                // untouched.
                val resolvedStation = resolveResumeStation() ?: return@launch
                // Autoplay only if the controller has not sent a playback command since connecting
                val shouldResumeOnConnect = playerCommandCount == commandCountAtConnect &&
                    (
                        playerState.value.playbackState == PlayerState.PlaybackState.PLAYING ||
                            playbackSessionStore.resumeOnConnect()
                        )
                playStation(
                    resolvedStation,
                    launchApp = false,
                    autoPlay = shouldResumeOnConnect,
                )
            }

            val builder =
                MediaSession.ConnectionResult
                    .AcceptedResultBuilder(session)
                    .setAvailableSessionCommands(sessionCommands)
                    .setAvailablePlayerCommands(playerCommands)

            return builder.build()
        }

        override fun onPostConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
        ) {
            super.onPostConnect(session, controller)
        }

        /**
         * Runs for every player command any controller issues. Only commands in
         * PLAYER_COMMAND_CODES move the counter, and the result is whatever the default
         * implementation returns.
         */
        override fun onPlayerCommandRequest(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            playerCommand: Int,
        ): Int {
            if (playerCommand in PLAYER_COMMAND_CODES) {
                ++playerCommandCount
            }
            val commandName = playerCommandName(playerCommand)
            val controllerPackage = controller.packageName
            val currentSlug = playerState.value.currentStationSlug
            val playbackState = playerState.value.playbackState
            val mode = playerState.value.playbackMode
            val aaConnected = androidAutoState.connected.value
            val catalogLoaded = stationRepository.hasStations()
            StatsLog.log(
                "session command=$commandName controller=$controllerPackage " +
                    "currentSlug=$currentSlug state=$playbackState mode=$mode " +
                    "aaConnected=$aaConnected catalogLoaded=$catalogLoaded",
            )
            return super.onPlayerCommandRequest(session, controller, playerCommand)
        }

        override fun onPlayerInteractionFinished(
            session: MediaSession,
            controllerInfo: MediaSession.ControllerInfo,
            playerCommands: Player.Commands,
        ) {
            super.onPlayerInteractionFinished(session, controllerInfo, playerCommands)
        }

        /**
         * The tracked set is rebuilt from the session's remaining automotive controllers rather
         * than just shrunk. For example, with gearhead and com.android.car.media both connected,
         * gearhead leaving keeps one package and starts no timer; the last one leaving schedules
         * the 4000 ms timer.
         */
        override fun onDisconnected(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
        ) {
            logInfo("onDisconnected package=${controller.packageName} aaBefore=${controllers.size}")
            if (isAutomotivePackage(controller.packageName)) {
                val removed = controllers.remove(controller.packageName)
                val externalControllers =
                    session.connectedControllers
                        .asSequence()
                        .filterNot { it == controller }
                        .filter { isAutomotivePackage(it.packageName) }
                        .map { it.packageName }
                        .toSet()
                // retainAll also drops the debug marker, since the marker never matches a
                // connected controller's package.
                controllers.retainAll(externalControllers)
                logBreadcrumb("External controller disconnected: ${controller.packageName} (count=${externalControllers.size}, removed=$removed)")
                if (externalControllers.isEmpty()) {
                    // Scheduled before parking, so the grace extension sees the playback that was
                    // running.
                    scheduleAndroidAutoDisconnect("controller-disconnected:${controller.packageName}")
                    customPlayer.parkRetainedNativePlaybackForDisconnect()
                    logBreadcrumb("Android Auto controller disconnected; playback parked until reconnect package=${controller.packageName}")
                }
            }
        }

        /**
         * Subscribing to favourites asks the phone UI for a favourites refresh. Every subscription
         * succeeds at once, and nothing per browser is recorded here.
         */
        override fun onSubscribe(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<Void>> {
            if (parentId == "favorites") {
                val request = requestFavoritesRefresh("aa-favorites-subscribe")
                Log.i(
                    TAG,
                    "Android Auto subscribed to favorites folder -> requested WebView favorites refresh requestId=${request.requestId}",
                )
            }
            return Futures.immediateFuture(LibraryResult.ofVoid(params))
        }

        /**
         * An item with no local configuration but with a request URI that has a scheme gets that
         * URI as its playback URI. Items that don't qualify are dropped when at least one item
         * qualifies; when none does, the input list is returned as given.
         */
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<MutableList<MediaItem>> =
            serviceScope.future {
                val resolvedItems =
                    mediaItems.mapNotNull { item ->
                        if (item.localConfiguration == null &&
                            item.requestMetadata.mediaUri != null &&
                            item.requestMetadata.mediaUri!!.scheme != null
                        ) {
                            item.buildUpon().setUri(item.requestMetadata.mediaUri!!).build()
                        } else {
                            null
                        }
                    }
                resolvedItems.ifEmpty { mediaItems }.toMutableList()
            }

        /**
         * The root ignores incoming params and always answers with fresh params carrying the
         * browse hints; its id open_fm_root is what onGetChildren matches.
         */
        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<MediaItem>> {
            val libraryParams = createLibraryParams()

            val rootItem =
                MediaItem
                    .Builder()
                    .setMediaId("open_fm_root")
                    .setMediaMetadata(
                        MediaMetadata
                            .Builder()
                            .setTitle("Open FM")
                            .setExtras(browseHints())
                            .setIsBrowsable(true)
                            .setIsPlayable(false)
                            .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                            .build(),
                    ).build()

            return Futures.immediateFuture(LibraryResult.ofItem(rootItem, libraryParams))
        }

        /**
         * Refreshes the catalog before every browse so folders reflect the latest station list.
         * parentId selects the source, and each list is paged by the shared paginate helper.
         */
        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> =
            serviceScope.future {
                stationRepository.refreshCatalog()
                Log.i(
                    TAG,
                    "AA browse parentId=$parentId page=$page pageSize=$pageSize catalogLoaded=${stationRepository.hasStations()}",
                )
                // Branches are tried in order and anything unmatched is treated as a group.
                // removePrefix leaves an id without group_ unchanged, so group_12 becomes
                // stationsInGroup("12").
                val children: List<MediaItem> =
                    when {
                        parentId == "open_fm_root" -> buildRootChildren()

                        parentId == "favorites" ->
                            stationRepository.favoriteStations().paginate(page, pageSize).map {
                                createStationItem(it, parentId)
                            }

                        // Section ids come from createSectionItem, and their children are group
                        // folders rather than stations.
                        parentId.startsWith("section_") ->
                            childrenForSection(parentId).paginate(page, pageSize).map {
                                createGroupItem(it)
                            }

                        // Group folders use the "group_<id>" media id
                        else ->
                            stationRepository.stationsInGroup(parentId.removePrefix("group_")).paginate(page, pageSize).map {
                                createStationItem(it, parentId)
                            }
                    }
                LibraryResult.ofItemList(ImmutableList.copyOf(children), params)
            }

        override fun onGetItem(
            session: MediaLibrarySession,
            info: MediaSession.ControllerInfo,
            mediaId: String,
        ): ListenableFuture<LibraryResult<MediaItem>> = super.onGetItem(session, info, mediaId)

        /**
         * Searches the catalog as currently loaded, without refreshing it, and pages the hits.
         * Search items get no browse context id.
         */
        override fun onGetSearchResult(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            Log.i(TAG, "onGetSearchResult: query=\"$query\", page=$page, pageSize=$pageSize")

            val searchResults = stationRepository.search(query)
            val paginatedResults = searchResults.paginate(page, pageSize)

            val stationItems =
                paginatedResults.map { station ->
                    createStationItem(station) // No browse context for search results
                }

            Log.i(TAG, "Returning ${stationItems.size} search results for \"$query\"")
            return Futures.immediateFuture(
                LibraryResult.ofItemList(ImmutableList.copyOf(stationItems), params),
            )
        }

        /**
         * Returns success at once, then reports the hit count through notifySearchResultChanged
         * after a catalog refresh on the IO dispatcher. The browser then fetches the items via
         * onGetSearchResult.
         */
        override fun onSearch(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<Void>> {
            Log.i(TAG, "onSearch: query=\"$query\"")

            serviceScope.launch(Dispatchers.IO) {
                stationRepository.refreshCatalog()
                val results = stationRepository.search(query)
                session.notifySearchResultChanged(
                    browser,
                    query,
                    results.size,
                    params,
                )
            }

            return Futures.immediateFuture(LibraryResult.ofVoid())
        }

        /**
         * Offers at most one item, the resume station, starting at index 0 and position 0; an
         * empty catalog gives an empty list.
         */
        override fun onPlaybackResumption(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> =
            serviceScope.future {
                stationRepository.refreshCatalog()
                val resumeStation = resolveResumeStation()
                val items = resumeStation?.let { listOf(createStationItem(it)) } ?: emptyList()
                MediaSession.MediaItemsWithStartPosition(items, 0, 0L)
            }

        override fun onSetMediaItems(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
            startIndex: Int,
            startPositionMs: Long,
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            return super.onSetMediaItems(session, controller, mediaItems, startIndex, startPositionMs)
        }

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> = super.onCustomCommand(session, controller, customCommand, args)

        override fun onUnsubscribe(
            session: MediaLibrarySession,
            info: MediaSession.ControllerInfo,
            mediaId: String,
        ): ListenableFuture<LibraryResult<Void>> = super.onUnsubscribe(session, info, mediaId)

        /**
         * The media id is parsed back to a slug; if parsing gives null, the raw id is used as the
         * slug.
         */
        override fun onSetRating(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaId: String,
            rating: Rating,
        ): ListenableFuture<SessionResult> {
            val detectedSlug = StationRepository.parseMediaIdSlug(mediaId)
            return toggleFavorite(detectedSlug ?: mediaId, rating)
        }

        /**
         * A rating without a media id applies to the current station; with no station playing the
         * result is RESULT_ERROR_BAD_VALUE.
         */
        override fun onSetRating(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            rating: Rating,
        ): ListenableFuture<SessionResult> {
            val currentSlug =
                playerState.value.currentStationSlug
                    ?: return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_BAD_VALUE))
            return toggleFavorite(currentSlug, rating)
        }

        override fun onMediaButtonEvent(
            session: MediaSession,
            info: MediaSession.ControllerInfo,
            intent: Intent,
        ): Boolean = super.onMediaButtonEvent(session, info, intent)
    }

    /**
     * Only HeartRating is supported. A rated heart adds the favourite, and anything else,
     * including an unrated HeartRating, removes it; a false from setFavorite maps to
     * RESULT_ERROR_BAD_VALUE. When the slug is the current station, playerState's favourite flag
     * is refreshed. The root and the favourites folder are then re-announced, since the folder may
     * appear or vanish.
     */
    private fun toggleFavorite(
        stationSlug: String,
        rating: Rating,
    ): ListenableFuture<SessionResult> {
        val heartRating =
            rating as? HeartRating
                ?: return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED))
        if (!stationRepository.setFavorite(stationSlug, heartRating.isRated && heartRating.isHeart)) {
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_BAD_VALUE))
        }
        if (playerState.value.currentStationSlug == stationSlug) {
            playerState.value =
                playerState.value.copy(isCurrentStationFavorite = stationRepository.isFavoriteSlug(stationSlug))
        }
        notifyRootChildrenChanged()
        session?.notifyChildrenChanged("favorites", stationRepository.favoriteStations().size, createLibraryParams())
        return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
    }

    /**
     * Builds the full root list just to count it, which also updates favoritesAvailable.
     */
    private fun countVisibleRootChildren(): Int = buildRootChildren().size

    /**
     * Hides groups with no stations. Group ids are passed to stationsInGroup as strings, matching
     * the group_ id form used in browsing.
     */
    private fun listStationGroupsWithStations(): List<StationCategory> =
        stationRepository.categories.filter { group ->
            val stationCount = stationRepository.stationsInGroup(group.id.toString()).size
            Log.d(TAG, "  Group ${group.id} (${group.name}): $stationCount stations")
            stationCount > 0
        }

    /**
     * Root order is: favourites (only if any exist), the w-trasie group, the stacje-radiowe group,
     * one genres section (only if a genre group has stations), then every remaining group under
     * its own name. For example, groups w-trasie, rock-metal, jazz and one other slug give
     * w-trasie, the genres section, then that other group.
     */
    private fun buildRootChildren(): List<MediaItem> {
        val groups = listStationGroupsWithStations()
        val wTrasie = groups.find { it.slug == "w-trasie" }
        val radioStations = groups.find { it.slug == "stacje-radiowe" }
        val genres = groups.filter { it.slug in GENRE_SLUGS }
        val other = groups.filter { it != wTrasie && it != radioStations && it !in genres }
        val hasFavorites = stationRepository.favoriteStations().isNotEmpty()
        // Side effect that startStationObserver reads to detect a flip between no favourites and
        // some.
        favoritesAvailable = hasFavorites

        return buildList {
            if (hasFavorites) add(createFavoritesItem())
            wTrasie?.let { add(createGroupItem(it, getString(R.string.w_trasie))) }
            radioStations?.let { add(createGroupItem(it, getString(R.string.stacje_radiowe))) }
            if (genres.isNotEmpty()) add(createSectionItem("section_genres", getString(R.string.genres_section_title)))
            other.forEach { add(createGroupItem(it, it.name)) }
        }
    }

    /**
     * An unknown section id gives an empty list. section_more collects the groups that are neither
     * of the two fixed groups nor genres.
     */
    private fun childrenForSection(sectionId: String): List<StationCategory> {
        val groups = listStationGroupsWithStations()
        return when (sectionId) {
            "section_genres" -> groups.filter { it.slug in GENRE_SLUGS }
            "section_more" ->
                groups.filter {
                    it.slug != "w-trasie" && it.slug != "stacje-radiowe" && it.slug !in GENRE_SLUGS
                }
            else -> emptyList()
        }
    }

    /**
     * Announces the root and its current child count to the browsers subscribed to it.
     */
    private fun notifyRootChildrenChanged() {
        val visibleCount = countVisibleRootChildren()
        val groupCount = stationRepository.categories.size
        Log.i(
            TAG,
            "notifyRootChildrenChanged visibleCount=$visibleCount groups=$groupCount stations=${stationRepository.stations.size}",
        )
        session?.notifyChildrenChanged("open_fm_root", countVisibleRootChildren(), createLibraryParams())
    }

    /**
     * The same hint bundle is attached to the root, folders, items and library params.
     */
    private fun browseHints(): Bundle =
        Bundle().apply {
            putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1)
            putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1)
        }

    private fun createLibraryParams(): LibraryParams =
        LibraryParams
            .Builder()
            .setExtras(browseHints())
            .build()

    /**
     * A group folder's id is group_ plus the category id, which onGetChildren strips back off. The
     * title defaults to the group name, but the two fixed groups pass localized strings.
     */
    private fun createGroupItem(
        group: StationCategory,
        title: String = group.name,
    ): MediaItem =
        MediaItem
            .Builder()
            .setMediaId("group_${group.id}")
            .setMediaMetadata(
                MediaMetadata
                    .Builder()
                    .setTitle(title)
                    .setExtras(browseHints())
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_RADIO_STATIONS)
                    .build(),
            ).build()

    /**
     * Fixed id favorites, matched by onGetChildren, onSubscribe and the notifyChildrenChanged
     * calls.
     */
    private fun createFavoritesItem(): MediaItem =
        MediaItem
            .Builder()
            .setMediaId("favorites")
            .setMediaMetadata(
                MediaMetadata
                    .Builder()
                    .setTitle(getString(R.string.favorites_title))
                    .setExtras(browseHints())
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_RADIO_STATIONS)
                    .build(),
            ).build()

    private fun createSectionItem(
        sectionId: String,
        title: String,
    ): MediaItem =
        MediaItem
            .Builder()
            .setMediaId(sectionId)
            .setMediaMetadata(
                MediaMetadata
                    .Builder()
                    .setTitle(title)
                    .setExtras(browseHints())
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                    .build(),
            ).build()

    private fun createStationItem(
        station: Station,
        browseContextId: String? = null,
    ): MediaItem {
        val artworkUrl =
            station.logoUrl?.let {
                if (it.startsWith("http://")) it.replace("http://", "https://") else it
            }
        val streamUrl = station.streamUrl?.takeIf { it.isNotBlank() } ?: StationRepository.buildStationUrl(station)
        val itemBuilder =
            MediaItem
                .Builder()
                .setMediaId(StationRepository.buildMediaId(station.slug, browseContextId))
                .setUri(Uri.parse(streamUrl))
                .setMimeType(mimeTypeForUrl(streamUrl))
        // The browse context is stored in the extras only when one is given, as for items listed
        // under a folder.
        val extras =
            browseHints().apply {
                if (browseContextId != null) {
                    putString("pl.wp.android.openfm.extra.BROWSE_CONTEXT_ID", browseContextId)
                }
            }
        val metadataBuilder =
            MediaMetadata
                .Builder()
                .setTitle(station.name)
                .setArtist(station.description)
                .setExtras(extras)
                .setIsPlayable(true)
                .setIsBrowsable(false)
                .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
                .setArtworkUri(artworkUrl?.let { Uri.parse(it) })
        val isFavorite = stationRepository.isFavorite(station)
        return itemBuilder
            .setMediaMetadata(metadataBuilder.setUserRating(HeartRating(isFavorite)).build())
            .build()
    }

    /**
     * Uses the station's own URL when the slug is in the catalog and buildStationUrl returns
     * non-null, and otherwise buildUrl(slug). CLEAR_TOP with SINGLE_TOP reuses an existing
     * LauncherActivity on top instead of stacking a new one, and EXTRA_AUTOPLAY is always true.
     */
    private fun buildStationIntent(stationSlug: String?): Intent {
        val stationUrl =
            stationSlug?.let {
                stationRepository.findStationBySlug(it)?.let { station ->
                    StationRepository.buildStationUrl(station) ?: StationRepository.buildUrl(it)
                } ?: StationRepository.buildUrl(it)
            }
        return Intent(Intent.ACTION_VIEW).apply {
            setClassName(packageName, "pl.wp.android.openfm.LauncherActivity")
            stationUrl?.let { data = it.toUri() }
            flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("pl.wp.android.openfm.EXTRA_AUTOPLAY", true)
        }
    }

    /**
     * Three launch routes are tried in turn, each in its own try so one failing doesn't stop the
     * next: a full-screen notification, a direct startActivity and a PendingIntent send. Using the
     * slug hash as request code gives each station its own PendingIntent, and FLAG_UPDATE_CURRENT
     * refreshes the extras of a matching one.
     */
    private fun openAppWithFullScreenIntent(stationSlug: String?) {
        val intent = buildStationIntent(stationSlug)
        val pendingIntent =
            PendingIntent.getActivity(
                this,
                stationSlug?.hashCode() ?: 0,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        try {
            postLaunchNotification(pendingIntent, stationSlug)
            Log.i(TAG, "Posted full-screen intent notification for station: $stationSlug")
        } catch (e: Exception) {
            Log.w(TAG, "Full-screen intent failed", e)
        }
        try {
            startActivity(intent)
            Log.i(TAG, "Also tried startActivity for station: $stationSlug")
        } catch (e: Exception) {
            Log.w(TAG, "startActivity failed (expected on SDK 35+)", e)
        }
        try {
            pendingIntent.send()
            Log.i(TAG, "Also tried PendingIntent.send for station: $stationSlug")
        } catch (e: Exception) {
            Log.w(TAG, "PendingIntent.send failed", e)
        }
    }

    /**
     * Uses a separate high-importance channel, which a full-screen intent needs in order to show.
     * Posting under the fixed id 1002 replaces any earlier launch notification, and an unknown or
     * null slug shows the name Open FM.
     */
    private fun postLaunchNotification(
        contentIntent: PendingIntent,
        stationSlug: String?,
    ) {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(
                    "open_fm_aa_launch",
                    "Android Auto",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    setShowBadge(false)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                }
            notificationManager.createNotificationChannel(channel)
        }

        val stationName = stationSlug?.let { stationRepository.findStationBySlug(it)?.name } ?: "Open FM"

        val notification =
            NotificationCompat
                .Builder(this, "open_fm_aa_launch")
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(getString(R.string.launch_notification_text, stationName))
                .setSmallIcon(smallIconRes())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(contentIntent)
                .setFullScreenIntent(contentIntent, true)
                .setAutoCancel(true)
                .build()
        notificationManager.notify(1002, notification)
    }

    /**
     * Foreground promotion comes first. If it fails, the wake lock is not taken, and
     * startForegroundPlaceholder has already called stopSelf.
     */
    private fun ensureForegroundService() {
        try {
            if (!foregroundPlaceholderActive) {
                foregroundPlaceholderActive = startForegroundPlaceholder()
            }
            if (!foregroundPlaceholderActive) {
                Log.w(TAG, "ensureForegroundService aborted because foreground promotion failed")
                return
            }

            if (!playbackResourcesAcquired) {
                acquireWakeLock()
                playbackResourcesAcquired = wakeLock?.isHeld == true
            }
            logInfo("Android Auto connection established")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to promote service to foreground", e)
            Sentry.captureException(e)
        }
    }

    /**
     * Creates a partial wake lock that is not reference counted, so a single release frees it
     * however many acquires came before. The 86400000 ms timeout lets the system drop it if it is
     * never released.
     */
    private fun acquireWakeLock() {
        try {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            val lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OpenFM::MediaPlaybackWakeLock")
            lock.setReferenceCounted(false)
            lock.acquire(86400000L)
            wakeLock = lock
            logInfo("WakeLock acquired")
        } catch (e: Exception) {
            Log.e(TAG, "WakeLock error", e)
            Sentry.captureException(e)
        }
    }

    /**
     * Also works when no lock exists: the field and flag are still cleared, so the next foreground
     * update or ensureForegroundService acquires a fresh lock.
     */
    private fun releaseWakeLock() {
        try {
            logInfo("releaseWakeLock begin")
            wakeLock?.let {
                if (it.isHeld) {
                    it.release()
                }
            }
            wakeLock = null
            playbackResourcesAcquired = false
            logInfo("releaseWakeLock complete")
        } catch (e: Exception) {
            Log.e(TAG, "WakeLock release error", e)
            Sentry.captureException(e)
        }
    }

    /**
     * Reuses an outstanding request instead of posting a new one when its id is above the last
     * completed id and it is under 2000 ms old. For example, with pending id 5 made at 10000 ms
     * and last completed id 4, a call at 11500 ms returns request 5; a call at 12500 ms, or any
     * call once 5 completes, makes a new request.
     */
    private fun requestFavoritesRefresh(reason: String): FavoritesRefreshRequest {
        val pendingRequest = phoneUiPlaybackSyncState.pendingFavoritesRefresh().value
        val lastCompletedRequestId = phoneUiPlaybackSyncState.lastCompletedRequestId().value
        if (pendingRequest != null &&
            pendingRequest.requestId > lastCompletedRequestId &&
            SystemClock.elapsedRealtime() - pendingRequest.requestedAtMs < 2000L
        ) {
            Log.i(
                TAG,
                "Reusing pending favorites refresh requestId=${pendingRequest.requestId} " +
                    "originalReason=${pendingRequest.reason} requestedReason=$reason",
            )
            return pendingRequest
        }
        return phoneUiPlaybackSyncState.requestFavoritesRefresh(reason)
    }

    /**
     * Waits up to 2000 ms for the completed id to reach the request's id, returning that id, or
     * null on timeout.
     */
    private suspend fun awaitFavoritesRefresh(request: FavoritesRefreshRequest): Long? =
        withTimeoutOrNull(2000L) {
            phoneUiPlaybackSyncState.lastCompletedRequestId().first { it >= request.requestId }
        }

    /**
     * Tries the current slug, then the persisted slug, then radio-eska, and takes the first one
     * found in the catalog. If none is found it takes the first catalog station, so the result is
     * null only when the catalog is empty. For example, a null current slug, a persisted slug no
     * longer in the catalog and radio-eska present give radio-eska.
     */
    private fun resolveResumeStation(): Station? {
        val candidates =
            listOfNotNull(
                playerState.value.currentStationSlug,
                playbackSessionStore.persistedSlug(),
                "radio-eska",
            )
        val station =
            candidates.asSequence().mapNotNull(stationRepository::findStationBySlug).firstOrNull()
                ?: stationRepository.stations.firstOrNull()
        Log.i(TAG, "resolveResumeStation candidates=$candidates resolved=${station?.slug}")
        return station
    }

    private fun smallIconRes(): Int = R.drawable.ic_notification

    /**
     * The extension decision is taken before the timer starts. With the extension, a controller
     * reason waits 4000 ms, checks, waits 20000 ms more and checks again, so handling runs at the
     * earliest 24000 ms after the loss. A car-connection reason waits 1500 ms and is never
     * extended.
     */
    private fun scheduleAndroidAutoDisconnect(reason: String) {
        pendingDisconnectJob?.cancel()
        val shouldExtendGrace = shouldExtendControllerDisconnectGrace(reason)
        pendingDisconnectJob = serviceScope.launch {
            val gracePeriod = if (reason == "car-connection-not-connected") {
                NO_CAR_DISCONNECT_GRACE_PERIOD_MS
            } else {
                DISCONNECT_GRACE_PERIOD_MS
            }
            logInfo("Scheduling Android Auto disconnect handling in ${gracePeriod}ms reason=$reason extendControllerDisconnectGrace=$shouldExtendGrace")
            delay(gracePeriod)
            if (shouldSkipAndroidAutoDisconnect(reason)) {
                return@launch
            }

            if (shouldExtendGrace) {
                val extendedGracePeriod = 20000L
                logBreadcrumb("Extending Android Auto disconnect grace after transient controller loss reason=$reason extra=${extendedGracePeriod}ms")
                delay(extendedGracePeriod)
                if (shouldSkipAndroidAutoDisconnect("$reason:extended")) {
                    return@launch
                }
            }

            logBreadcrumb("Handling Android Auto disconnect after grace period reason=$reason")
            handleAndroidAutoDisconnected()
        }
    }

    /**
     * A car-connection reason is judged only by the latest CarConnection type. Other reasons skip
     * while any controller is tracked, and non-controller reasons also skip while the UI mode is
     * car. The extended check passes reason:extended, which for a controller reason still starts
     * with controller-disconnected:, so car mode is ignored there too.
     */
    private fun shouldSkipAndroidAutoDisconnect(reason: String): Boolean {
        if (reason == "car-connection-not-connected") {
            val stillDisconnected = carConnectionType == CarConnection.CONNECTION_TYPE_NOT_CONNECTED
            if (!stillDisconnected) {
                logInfo("Skipping Android Auto disconnect handling because CarConnection recovered reason=$reason")
            }
            return !stillDisconnected
        }

        if (controllers.isNotEmpty()) {
            logInfo("Skipping Android Auto disconnect handling because controller reconnected reason=$reason")
            return true
        }

        if (!reason.startsWith("controller-disconnected:") && isAndroidAutoProjectionActive()) {
            logBreadcrumb("Skipping Android Auto disconnect handling because system still reports active AA projection reason=$reason")
            return true
        }

        return false
    }

    /**
     * Only a controller loss during active native playback earns the extra 20000 ms. That needs
     * retained native playback, NATIVE mode, and either a PLAYING state or active native playback.
     */
    private fun shouldExtendControllerDisconnectGrace(reason: String): Boolean {
        if (!reason.startsWith("controller-disconnected:")) return false

        val state = playerState.value
        val eligible = customPlayer.hasRetainedNativePlayback() &&
            state.playbackMode == PlayerState.PlaybackMode.NATIVE &&
            (state.playbackState == PlayerState.PlaybackState.PLAYING || customPlayer.isNativePlaybackActive())
        logInfo("shouldExtendControllerDisconnectGrace reason=$reason eligible=$eligible")
        return eligible
    }

    /**
     * Treats a car UI mode type as projection still active; a missing UiModeManager counts as not
     * active.
     */
    private fun isAndroidAutoProjectionActive(): Boolean {
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        val isCarActive = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_CAR
        logInfo("isAndroidAutoProjectionStillActive carMode=$isCarActive")
        return isCarActive
    }

    private fun isAutomotivePackage(packageName: String): Boolean = ANDROID_AUTO_PACKAGES.contains(packageName)

    /**
     * Reads the debuggable flag from applicationInfo at call time.
     */
    private fun isDebuggableBuild(): Boolean = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * Ends Android Auto state at once and cancels any timer. With retained native playback, the
     * station is kept and the service stays alive without foreground. Otherwise playback falls
     * back to web mode, playerState is reset to no station, and the service stops itself.
     */
    private fun handleAndroidAutoDisconnected() {
        pendingDisconnectJob?.cancel()
        pendingDisconnectJob = null
        controllers.clear()

        logBreadcrumb("handleAndroidAutoDisconnected")
        if (customPlayer.hasRetainedNativePlayback()) {
            logInfo("Preserving station across Android Auto disconnect and dropping live buffer")
            customPlayer.parkRetainedNativePlaybackForDisconnect(false)
            androidAutoState.setConnected(false)
            releaseWakeLock()
            stopForegroundPlaceholder()
            return
        }

        // The reset below clears the current slug, so a later resolveResumeStation starts from the
        // persisted slug.
        customPlayer.useWebPlayback(true)
        playerState.value =
            playerState.value.copy(
                playbackState = PlayerState.PlaybackState.NONE,
                currentStationSlug = null,
                playbackMode = PlayerState.PlaybackMode.WEB,
                nativePlaybackConfirmed = false,
            )
        androidAutoState.setConnected(false)
        releaseWakeLock()
        stopForegroundPlaceholder()
        stopSelf()
    }

    /**
     * Returns whether startForeground succeeded; on any failure it reports the error, calls
     * stopSelf and returns false. The platform's refusal to start a foreground service from the
     * background is an IllegalStateException subclass on newer Android versions, so the first
     * catch covers it.
     */
    private fun startForegroundPlaceholder(): Boolean =
        try {
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel =
                    NotificationChannel(
                        "open_fm_silent_channel",
                        "Open FM",
                        NotificationManager.IMPORTANCE_LOW,
                    ).apply {
                        setShowBadge(false)
                    }
                notificationManager.createNotificationChannel(channel)
            }

            val notification =
                NotificationCompat
                    .Builder(this, "open_fm_silent_channel")
                    .setContentTitle(getString(R.string.notification_title))
                    .setSmallIcon(smallIconRes())
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setSilent(true)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .build()

            // From Android Q on, the media-playback service type is passed explicitly to
            // startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    FOREGROUND_NOTIFICATION_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
                )
            } else {
                @Suppress("DEPRECATION")
                startForeground(FOREGROUND_NOTIFICATION_ID, notification)
            }

            true
        } catch (e: IllegalStateException) {
            Log.e(TAG, "ForegroundServiceStartNotAllowed, stopping self", e)
            Sentry.captureException(e)
            stopSelf()
            false
        } catch (e: Exception) {
            Log.e(TAG, "Error startForeground, stopping self", e)
            Sentry.captureException(e)
            stopSelf()
            false
        }

    /**
     * STOP_FOREGROUND_REMOVE also removes the placeholder notification from the shade.
     */
    private fun stopForegroundPlaceholder() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_REMOVE)
            } else {
                @Suppress("DEPRECATION")
                stopForeground(true)
            }
        } catch (_: Exception) {
            // Failures are ignored; the placeholder flag is reset below either way.
        } finally {
            foregroundPlaceholderActive = false
        }
    }

    /**
     * Logs at info level with the full state snapshot appended, so each line records controllers,
     * timers, wake lock and playback state.
     */
    private fun logInfo(message: String) {
        Log.i(TAG, "$message | ${describeState()}")
    }

    /**
     * Logs the same snapshot at warning level; it is used for lifecycle and disconnect milestones.
     */
    private fun logBreadcrumb(message: String) {
        Log.w(TAG, "$message | ${describeState()}")
    }

    // Dependencies may not be initialized yet, so each one is checked before use
    private fun describeState(): String {
        val state = if (this::playerState.isInitialized) playerState.value else null
        val aaConnected = if (this::androidAutoState.isInitialized) androidAutoState.connected.value else null
        val phoneUiVisible =
            if (this::phoneUiPlaybackSyncState.isInitialized) phoneUiPlaybackSyncState.visible.value else null
        val persistedSlug = if (this::playbackSessionStore.isInitialized) playbackSessionStore.persistedSlug() else null
        val resumeOnConnect = if (this::playbackSessionStore.isInitialized) playbackSessionStore.resumeOnConnect() else null
        val nativeActive = if (this::customPlayer.isInitialized) customPlayer.isNativePlaybackActive() else null
        val retainable = if (this::customPlayer.isInitialized) customPlayer.hasRetainedNativePlayback() else null
        // The car-mode check queries UiModeManager on every call and does not depend on any
        // injected field.
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        val carModeActive = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_CAR
        return "aaConnected=$aaConnected controllers=${controllers.joinToString(prefix = "[", postfix = "]")} " +
            "carConnectionType=${carConnectionType?.let(::carConnectionTypeName)} currentSlug=${state?.currentStationSlug} " +
            "mode=${state?.playbackMode} playbackState=${state?.playbackState} " +
            "nativeActive=$nativeActive retainable=$retainable " +
            "wakeLockHeld=${wakeLock?.isHeld == true} playbackResourcesAcquired=$playbackResourcesAcquired " +
            "foregroundPlaceholderActive=$foregroundPlaceholderActive " +
            "startedService=$serviceStarted pendingDisconnect=${pendingDisconnectJob?.isActive == true} " +
            "carMode=$carModeActive phoneUiVisible=$phoneUiVisible " +
            "persistedSlug=$persistedSlug resumeOnConnect=$resumeOnConnect"
    }

    /**
     * Any type other than the three known constants is shown as UNKNOWN.
     */
    private fun carConnectionTypeName(type: Int): String =
        when (type) {
            CarConnection.CONNECTION_TYPE_NOT_CONNECTED -> "NOT_CONNECTED"
            CarConnection.CONNECTION_TYPE_NATIVE -> "NATIVE"
            CarConnection.CONNECTION_TYPE_PROJECTION -> "PROJECTION"
            else -> "UNKNOWN"
        }

}
