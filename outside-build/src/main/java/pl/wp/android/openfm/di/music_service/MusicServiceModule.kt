/*
 * Builds the music playback service's object graph for Koin: the media session and its controller,
 * session and playback control, audio focus handling, music state updates and user identification.
 * Koin resolves definitions lazily when they are first requested, so their order in this block
 * does not matter. Every type asked for with get() must still be registered in the same container.
 * The single entries hold state that several consumers must share, such as the session, the
 * playback delegate, the playback state holder and the audio focus controller, while each factory
 * entry returns a new instance per request.
 */
package pl.wp.android.openfm.di.music_service

import android.content.Context
import android.media.AudioManager
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import com.radio.app.core.data.settings.SettingsStore
import com.radio.app.core.framework.musicservice.AudioFocusController
import com.radio.app.core.framework.musicservice.AudioFocusListener
import com.radio.app.core.framework.musicservice.AudioFocusRequestBuilder
import com.radio.app.core.framework.musicservice.AudioFocusRequestFactory
import com.radio.app.core.framework.musicservice.AudioFocusStateHolder
import com.radio.app.core.framework.musicservice.AudioManagerCompatWrapper
import com.radio.app.core.framework.musicservice.BecomingNoisyReceiver
import com.radio.app.core.framework.musicservice.MusicStateUpdaterWithNetwork
import com.radio.app.core.framework.musicservice.controller.PlaybackEventListenerImpl
import com.radio.app.core.framework.musicservice.controller.PlaybackStateHolder
import com.radio.app.core.framework.musicservice.controller.PlayerActions
import com.radio.app.core.framework.musicservice.controller.SafeMusicServiceHolder
import com.radio.app.core.framework.musicservice.controller.SessionController
import com.radio.app.core.framework.musicservice.controller.StationChanges
import com.radio.app.core.framework.musicservice.controller.StationMetadataRepository
import com.radio.app.core.framework.musicservice.controller.StreamRequestBuilder
import com.radio.app.core.framework.musicservice.controller.delegate.PlaybackDelegate
import com.radio.app.core.framework.musicservice.controller.delegate.PlaybackEventListener
import com.radio.app.core.framework.musicservice.notification.NotificationChannelCreator
import com.radio.app.core.framework.musicservice.notification.NotificationController
import com.radio.app.core.framework.storage.preferences.SharedPreferencesSettingsStore
import com.radio.app.core.utils.identifier.UserIdentifierProvider
import com.radio.app.core.utils.time.ElapsedTimeProvider
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module
import pl.wp.android.openfm.framework.music_service.MusicServiceImpl
import pl.wp.android.openfm.framework.music_service.MusicStateUpdater
import pl.wp.android.openfm.framework.music_service.StreamAudioFocusController
import pl.wp.android.openfm.framework.music_service.controller.AudioPlayerMediaSessionCallbackProxy
import pl.wp.android.openfm.framework.music_service.controller.StationPlaybackDelegate
import pl.wp.android.openfm.utils.stream.GenerateUserIdentifier

val musicServiceModule: Module = module {
    single {
        // Single, so the media controller and SessionController work on the same session; a second
        // session would be a separate one.
        MediaSessionCompat(androidContext(), MusicServiceImpl::class.java.name)
    }

    single {
        // Resolving this creates the single session first, and the controller stays bound to it.
        // BecomingNoisyReceiver receives this same controller instance.
        MediaControllerCompat(androidContext(), get<MediaSessionCompat>())
    }

    single {
        // Because this is a single, its callback proxy, which is a factory, is built only once for
        // it. PlaybackDelegate is also a single, so SessionController and that proxy share one
        // delegate.
        SessionController(
            mediaSession = get(),
            audioPlayerProxy = get(),
            playbackDelegate = get(),
            playbackEventListener = get(),
            audioPlayer = get()
        )
    }

    single<PlaybackDelegate> {
        // This is registered only under the PlaybackDelegate interface, so consumers must ask for
        // PlaybackDelegate rather than the concrete class.
        StationPlaybackDelegate(
            playerActions = get(),
            stationChanges = get(),
            stationRequestRepository = get(),
            stationMetadataRepository = get()
        )
    }

    factory {
        PlayerActions(
            playerMediaRepository = get(),
            miniPlayerAnalytics = get(),
            playerSleepTimer = get()
        )
    }

    factory {
        StationMetadataRepository(
            elapsedTimeProvider = get(),
            userIdentifierProvider = get()
        )
    }

    factory {
        StationChanges(
            playerStateMapper = get(),
            streamRequestBuilder = get()
        )
    }

    factory {
        // Each builder is a new object, but the PlaybackStateHolder it reads is a single, so every
        // builder sees the same playback state.
        StreamRequestBuilder(
            playbackStateHolder = get(),
            userIdentifierProvider = get(),
            elapsedTimeProvider = get()
        )
    }

    single {
        // There is one holder per container, and it is the state that every StreamRequestBuilder
        // shares.
        PlaybackStateHolder()
    }

    factory {
        // Each consumer gets its own provider, so StationMetadataRepository and
        // StreamRequestBuilder never hold the same instance.
        ElapsedTimeProvider()
    }

    factory<PlaybackEventListener> {
        PlaybackEventListenerImpl()
    }

    // The explicit type resolves the single bound below; StreamAudioFocusController is registered
    // only under AudioFocusController, so asking for the concrete class would fail.
    factory {
        AudioPlayerMediaSessionCallbackProxy(
            audioPlayer = get(),
            playbackDelegate = get(),
            audioFocusController = get<AudioFocusController>(),
            musicStateUpdater = get(),
            becomingNoisyReceiver = get(),
            safeMusicServiceHolder = get()
        )
    }

    factory {
        SafeMusicServiceHolder()
    }

    factory {
        // This is fetched from the application context on every resolution rather than cached in
        // the container.
        androidContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    single<AudioFocusController> {
        // As a single, this keeps the audio focus state in one object. The wrapper, listener,
        // state holder and request factory below are factories, yet they are built only once for
        // this instance.
        StreamAudioFocusController(
            audioManager = get(),
            miniPlayerDataSource = get(),
            audioFocusRequestBuilder = get(),
            audioManagerCompatWrapper = get()
        )
    }

    factory {
        AudioFocusRequestBuilder()
    }

    factory {
        AudioManagerCompatWrapper(
            audioFocusListener = get(),
            audioFocusStateHolder = get()
        )
    }

    factory {
        AudioFocusListener()
    }

    factory {
        AudioFocusStateHolder(audioFocusRequestFactory = get())
    }

    factory {
        AudioFocusRequestFactory()
    }

    factory {
        BecomingNoisyReceiver(
            context = androidContext(),
            mediaController = get()
        )
    }

    // Also resolvable as a media controller callback
    single {
        // One instance serves both as a state updater and, through bind, as a
        // MediaControllerCompat.Callback. Registering it as a callback and injecting it directly
        // therefore yield the same object.
        MusicStateUpdaterWithNetwork(
            delegateMusicStateUpdater = get(),
            settingsStore = get(),
            connection = get()
        )
    }.bind<MediaControllerCompat.Callback>()

    factory {
        NotificationController(
            notificationManager = get(),
            musicNotificationWithCoverProvider = get(),
            notificationChannelCreator = get()
        )
    }

    factory {
        NotificationChannelCreator(
            notificationManager = get()
        )
    }

    factory {
        // A new updater is built per request, and because NotificationController is also a
        // factory, each updater gets its own controller.
        MusicStateUpdater(
            musicWidgetUpdater = get(),
            notificationController = get()
        )
    }

    single {
        // As a single, every UserIdentifierProvider, which is built fresh per request, wraps this
        // same generator.
        GenerateUserIdentifier()
    }

    factory {
        UserIdentifierProvider(get())
    }

    factory<SettingsStore> {
        // This is bound only to the SettingsStore interface, so a request for
        // SharedPreferencesSettingsStore itself is not resolved. Each request builds a new store.
        SharedPreferencesSettingsStore(get())
    }
}
