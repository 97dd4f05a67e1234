/*
 * Builds and holds the app's object graph for Hilt. AppComponentImpl is the application scope.
 * Nested builder and Impl pairs create the activity-retained, activity, fragment, view,
 * view-with-fragment, service and view-model scopes, and each child keeps references to the parent
 * Impls it was built from. Objects come from SwitchingProvider classes that choose what to build
 * by an integer id. Providers wrapped in DoubleCheck.provider build once and cache the result,
 * while the rest build anew on every get(). The view-model scope supplies one view model, an
 * UberController, and most of its arguments come from the application scope.
 */
package app.core;

import analytics.IdentityProvider;
import analytics.PlaybackAnalytics;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;

import app.mediasession.UberController;
import app.mediasession.ViewModelKeyRegistry;
import app.mediasession.ViewModelKeys;

import com.google.common.collect.ImmutableMap;

import config.HostConfig;

import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;

import dagger.internal.DoubleCheck;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.Map;

import kotlinx.serialization.json.Json;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;

import app.nowplaying.MediaControllerFactory;
import app.nowplaying.MediaServiceStopper;
import app.nowplaying.OpenFMNowPlayingRepository;

import pl.wp.android.openfm.LauncherActivity;
import pl.wp.android.openfm.OpenFMApplication;
import pl.wp.android.openfm.media.player_bridge.StateDrivenPlayer;
import pl.wp.android.openfm.media.player_bridge.StationRepository;

import kotlinx.coroutines.flow.SharedFlow;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.MutableSharedFlow;

import favorites.GuestFavoritesStore;
import prefs.PlaybackSessionStore;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineExceptionHandler;

import androidauto.AndroidAutoState;
import androidauto.PhoneUiPlaybackSync;

public abstract class AppComponent {
    /**
     * Each call returns a new, empty Builder, and applicationContextModule must be set on it
     * before build().
     */
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private ApplicationContextModule applicationContextModule;
        /**
         * No setter assigns this field, so the first build() fills it with a new AppModule. A
         * second build() on the same Builder reuses that AppModule in a second, separate
         * AppComponentImpl.
         */
        private AppModule providerModule;

        private Builder() {}

        public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
            // A null module throws NullPointerException here, not later at build().
            this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
            return this;
        }

        public ApplicationComponent build() {
            // Throws IllegalStateException if applicationContextModule(...) was never called.
            Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
            if (this.providerModule == null) {
                this.providerModule = new AppModule();
            }
            return new AppComponentImpl(applicationContextModule, providerModule);
        }
    }

    /**
     * Creates the activity-retained scope. The SavedStateHandleHolder must be set, but
     * ActivityRetainedCImpl only requires it and does not keep it.
     */
    private static final class ActivityRetainedCBuilder implements ActivityRetainedComponentBuilder {
        private final AppComponentImpl appImpl;
        private SavedStateHandleHolder savedStateHandleHolder;

        private ActivityRetainedCBuilder(AppComponentImpl appImpl) {
            this.appImpl = appImpl;
        }

        @Override
        public ActivityRetainedCBuilder savedStateHandleHolder(SavedStateHandleHolder savedStateHandleHolder) {
            this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
            return this;
        }

        @Override
        public ActivityRetainedComponent build() {
            Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
            return new ActivityRetainedCImpl(appImpl, savedStateHandleHolder);
        }
    }

    /**
     * Creates one activity scope below a given retained scope. build() throws
     * IllegalStateException until activity(...) has been given a non-null Activity.
     */
    private static final class ActivityCBuilder implements ActivityComponentBuilder {
        private final AppComponentImpl appImpl;
        private final ActivityRetainedCImpl retainedImpl;
        private Activity activity;

        private ActivityCBuilder(AppComponentImpl appImpl, ActivityRetainedCImpl retainedImpl) {
            this.appImpl = appImpl;
            this.retainedImpl = retainedImpl;
        }

        @Override
        public ActivityCBuilder activity(Activity activity) {
            this.activity = Preconditions.checkNotNull(activity);
            return this;
        }

        @Override
        public ActivityComponent build() {
            Preconditions.checkBuilderRequirement(activity, Activity.class);
            return new ActivityCImpl(appImpl, retainedImpl, activity);
        }
    }

    /**
     * Creates a view-model scope. Both the SavedStateHandle and the ViewModelLifecycle must be set
     * before build(), or it throws IllegalStateException.
     */
    private static final class ViewModelCBuilder implements ViewModelComponentBuilder {
        private final AppComponentImpl appImpl;
        private final ActivityRetainedCImpl retainedImpl;
        private SavedStateHandle savedStateHandle;
        private ViewModelLifecycle viewModelLifecycle;

        private ViewModelCBuilder(AppComponentImpl appImpl, ActivityRetainedCImpl retainedImpl) {
            this.appImpl = appImpl;
            this.retainedImpl = retainedImpl;
        }

        @Override
        public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
            this.savedStateHandle = Preconditions.checkNotNull(handle);
            return this;
        }

        @Override
        public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
            this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
            return this;
        }

        @Override
        public ViewModelComponent build() {
            Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
            Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
            return new ViewModelCImpl(appImpl, retainedImpl, savedStateHandle, viewModelLifecycle);
        }
    }

    /**
     * Activity scope. The Activity passed in is not stored, and this instance is the parent of
     * every fragment and view builder it returns.
     */
    private static final class ActivityCImpl extends ActivityComponent {
        private final AppComponentImpl appImpl;
        private final ActivityRetainedCImpl retainedImpl;
        /**
         * Alias of this, passed to child builders so they can reach this scope.
         */
        private final ActivityCImpl selfRef = this;

        ActivityCImpl(AppComponentImpl appImpl, ActivityRetainedCImpl retainedImpl, Activity activity) {
            this.appImpl = appImpl;
            this.retainedImpl = retainedImpl;
        }

        /**
         * Empty body: no members of LauncherActivity are filled from this graph.
         */
        @Override
        public void inject(LauncherActivity launcherActivity) {
        }

        @Override
        public FragmentComponentBuilder fragmentComponentBuilder() {
            return new FragmentCBuilder(appImpl, retainedImpl, selfRef);
        }

        @Override
        public ViewComponentBuilder viewComponentBuilder() {
            return new ViewCBuilder(appImpl, retainedImpl, selfRef);
        }

        @Override
        public Map getViewModelKeys() {
            // Builds a new map on each call with a single entry, ViewModelKeys.className mapped to
            // ViewModelKeyRegistry.keys(), wrapped in LazyClassKeyMap.
            return LazyClassKeyMap.of(ImmutableMap.of(ViewModelKeys.className, ViewModelKeyRegistry.keys()));
        }

        @Override
        public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
            // Pairs the key map with a new ViewModelCBuilder. Each call makes a fresh builder, so
            // each view-model scope built through it gets its own ViewModelCImpl.
            return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(
                    getViewModelKeys(),
                    new ViewModelCBuilder(appImpl, retainedImpl));
        }

        @Override
        public ViewModelComponentBuilder getViewModelComponentBuilder() {
            return new ViewModelCBuilder(appImpl, retainedImpl);
        }
    }

    /**
     * View-with-fragment scope. It keeps its parents but exposes no bindings of its own, and it
     * does not store the View argument.
     */
    private static final class ViewWithFragmentCImpl extends ViewWithFragmentComponent {
        private final AppComponentImpl appImpl;
        private final ActivityRetainedCImpl retainedImpl;
        private final ActivityCImpl activityImpl;
        private final FragmentCImpl fragmentImpl;
        private final ViewWithFragmentCImpl selfRef = this;

        ViewWithFragmentCImpl(AppComponentImpl appImpl, ActivityRetainedCImpl retainedImpl,
                               ActivityCImpl activityImpl, FragmentCImpl fragmentImpl, View view) {
            this.appImpl = appImpl;
            this.retainedImpl = retainedImpl;
            this.activityImpl = activityImpl;
            this.fragmentImpl = fragmentImpl;
        }
    }

    /**
     * Fragment scope. The Fragment argument is not stored.
     */
    private static final class FragmentCImpl extends FragmentComponent {
        private final AppComponentImpl appImpl;
        private final ActivityRetainedCImpl retainedImpl;
        private final ActivityCImpl activityImpl;
        private final FragmentCImpl selfRef = this;

        FragmentCImpl(AppComponentImpl appImpl, ActivityRetainedCImpl retainedImpl,
                        ActivityCImpl activityImpl, Fragment fragment) {
            this.appImpl = appImpl;
            this.retainedImpl = retainedImpl;
            this.activityImpl = activityImpl;
        }

        @Override
        public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
            // Delegates to the activity, so fragments use the same view-model keys and component
            // builder as their activity.
            return activityImpl.getHiltInternalFactoryFactory();
        }

        @Override
        public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
            return new ViewWithFragmentCBuilder(appImpl, retainedImpl, activityImpl, selfRef);
        }
    }

    /**
     * Creates a service scope, which sits directly under the application scope with no retained or
     * activity parent.
     */
    private static final class ServiceCBuilder implements ServiceComponentBuilder {
        private final AppComponentImpl appImpl;
        private Service service;

        private ServiceCBuilder(AppComponentImpl appImpl) {
            this.appImpl = appImpl;
        }

        @Override
        public ServiceCBuilder service(Service service) {
            this.service = Preconditions.checkNotNull(service);
            return this;
        }

        @Override
        public ServiceComponent build() {
            Preconditions.checkBuilderRequirement(service, Service.class);
            return new ServiceCImpl(appImpl, service);
        }
    }

    /**
     * Service scope with no bindings of its own. The Service argument is not stored.
     */
    private static final class ServiceCImpl extends ServiceComponent {
        private final ServiceCImpl selfRef = this;
        private final AppComponentImpl appImpl;

        ServiceCImpl(AppComponentImpl appImpl, Service service) {
            this.appImpl = appImpl;
        }
    }

    /**
     * One instance exists per view model. Its map offers a single view model under
     * ViewModelKeys.className.
     */
    private static final class ViewModelCImpl extends ViewModelComponent {
        private final AppComponentImpl appImpl;
        private final ActivityRetainedCImpl retainedImpl;
        /**
         * Not wrapped in DoubleCheck, so each get() on it builds a new UberController.
         */
        Provider viewModelProvider;
        private final ViewModelCImpl selfRef = this;

        ViewModelCImpl(AppComponentImpl appImpl, ActivityRetainedCImpl retainedImpl,
                         SavedStateHandle savedStateHandle, ViewModelLifecycle viewModelLifecycle) {
            this.appImpl = appImpl;
            this.retainedImpl = retainedImpl;
            initialize(savedStateHandle, viewModelLifecycle);
        }

        /**
         * Both arguments are unused. Only the id-0 provider is created here.
         */
        private void initialize(SavedStateHandle savedStateHandle, ViewModelLifecycle viewModelLifecycle) {
            this.viewModelProvider = new SwitchingProvider(appImpl, retainedImpl, selfRef, 0);
        }

        @Override
        public Map getHiltViewModelMap() {
            // Returns a new LazyClassKeyMap on each call, whose single entry maps
            // ViewModelKeys.className to viewModelProvider.
            return LazyClassKeyMap.of(ImmutableMap.of(ViewModelKeys.className, viewModelProvider));
        }

        @Override
        public Map getHiltViewModelAssistedMap() {
            // Empty: no view model in this scope is built with assisted arguments.
            return ImmutableMap.of();
        }

        /**
         * Knows only id 0, and the id is checked when get() runs, not at construction.
         */
        private static final class SwitchingProvider implements Provider {
            private final AppComponentImpl appImpl;
            private final ActivityRetainedCImpl retainedImpl;
            private final ViewModelCImpl viewModelImpl;
            private final int id;

            SwitchingProvider(AppComponentImpl appImpl, ActivityRetainedCImpl retainedImpl,
                               ViewModelCImpl viewModelImpl, int id) {
                this.appImpl = appImpl;
                this.retainedImpl = retainedImpl;
                this.viewModelImpl = viewModelImpl;
                this.id = id;
            }

            @Override
            public Object get() {
                // Any id other than 0 throws AssertionError carrying that id.
                if (id != 0) {
                    throw new AssertionError(id);
                }
                // The arguments mix cached application singletons (the get() calls) with objects
                // rebuilt on every call. exceptionHandler() and preferences() run AppModule again,
                // and the two factories below are new each time.
                return new UberController(
                        ApplicationContextModule_ProvideContextFactory.provideContext(
                                AppComponentImpl.contextModuleOf(appImpl)),
                        (MutableStateFlow) appImpl.playerStateProvider.get(),
                        appImpl.exceptionHandler(),
                        (Json) appImpl.jsonProvider.get(),
                        (StationRepository) appImpl.stationRepositoryProvider.get(),
                        (PlaybackSessionStore) appImpl.playbackSessionStoreProvider.get(),
                        appImpl.preferences(),
                        (SharedFlow) appImpl.readOnlyEventFlowProvider.get(),
                        viewModelImpl.mediaControllerFactory(),
                        viewModelImpl.mediaServiceStopper(),
                        (AndroidAutoState) appImpl.androidAutoStateProvider.get(),
                        (PhoneUiPlaybackSync) appImpl.phoneUiPlaybackSyncProvider.get());
            }
        }

        MediaControllerFactory mediaControllerFactory() {
            // Builds a new factory on each call. It is given the uncached id-14 provider rather
            // than a token, and each get() on that provider builds a new SessionToken.
            return new MediaControllerFactory(appImpl.sessionTokenProvider);
        }

        MediaServiceStopper mediaServiceStopper() {
            // Builds a new stopper on each call, on the application context.
            return new MediaServiceStopper(ApplicationContextModule_ProvideContextFactory.provideContext(
                    AppComponentImpl.contextModuleOf(appImpl)));
        }
    }

    /**
     * Creates a fragment scope under a given activity scope. fragment(...) must be set before
     * build().
     */
    private static final class FragmentCBuilder implements FragmentComponentBuilder {
        private final AppComponentImpl appImpl;
        private final ActivityRetainedCImpl retainedImpl;
        private final ActivityCImpl activityImpl;
        private Fragment fragment;

        private FragmentCBuilder(AppComponentImpl appImpl, ActivityRetainedCImpl retainedImpl,
                          ActivityCImpl activityImpl) {
            this.appImpl = appImpl;
            this.retainedImpl = retainedImpl;
            this.activityImpl = activityImpl;
        }

        @Override
        public FragmentCBuilder fragment(Fragment fragment) {
            this.fragment = Preconditions.checkNotNull(fragment);
            return this;
        }

        @Override
        public FragmentComponent build() {
            Preconditions.checkBuilderRequirement(fragment, Fragment.class);
            return new FragmentCImpl(appImpl, retainedImpl, activityImpl, fragment);
        }
    }

    /**
     * Creates a view scope under an activity scope with no fragment parent. view(...) must be set
     * before build().
     */
    private static final class ViewCBuilder implements ViewComponentBuilder {
        private final AppComponentImpl appImpl;
        private final ActivityRetainedCImpl retainedImpl;
        private final ActivityCImpl activityImpl;
        private View view;

        private ViewCBuilder(AppComponentImpl appImpl, ActivityRetainedCImpl retainedImpl,
                       ActivityCImpl activityImpl) {
            this.appImpl = appImpl;
            this.retainedImpl = retainedImpl;
            this.activityImpl = activityImpl;
        }

        @Override
        public ViewCBuilder view(View view) {
            this.view = Preconditions.checkNotNull(view);
            return this;
        }

        @Override
        public ViewComponent build() {
            Preconditions.checkBuilderRequirement(view, View.class);
            return new ViewCImpl(appImpl, retainedImpl, activityImpl, view);
        }
    }

    /**
     * Works like ViewCBuilder but also carries the fragment scope, so the resulting view scope
     * sits under that fragment.
     */
    private static final class ViewWithFragmentCBuilder implements ViewWithFragmentComponentBuilder {
        private final AppComponentImpl appImpl;
        private final ActivityRetainedCImpl retainedImpl;
        private final ActivityCImpl activityImpl;
        private final FragmentCImpl fragmentImpl;
        private View view;

        private ViewWithFragmentCBuilder(AppComponentImpl appImpl, ActivityRetainedCImpl retainedImpl,
                              ActivityCImpl activityImpl, FragmentCImpl fragmentImpl) {
            this.appImpl = appImpl;
            this.retainedImpl = retainedImpl;
            this.activityImpl = activityImpl;
            this.fragmentImpl = fragmentImpl;
        }

        @Override
        public ViewWithFragmentCBuilder view(View view) {
            this.view = Preconditions.checkNotNull(view);
            return this;
        }

        @Override
        public ViewWithFragmentComponent build() {
            Preconditions.checkBuilderRequirement(view, View.class);
            return new ViewWithFragmentCImpl(appImpl, retainedImpl, activityImpl, fragmentImpl, view);
        }
    }

    /**
     * View scope with no bindings of its own. The View argument is not stored.
     */
    private static final class ViewCImpl extends ViewComponent {
        private final AppComponentImpl appImpl;
        private final ActivityRetainedCImpl retainedImpl;
        private final ActivityCImpl activityImpl;
        private final ViewCImpl selfRef = this;

        ViewCImpl(AppComponentImpl appImpl, ActivityRetainedCImpl retainedImpl,
                    ActivityCImpl activityImpl, View view) {
            this.appImpl = appImpl;
            this.retainedImpl = retainedImpl;
            this.activityImpl = activityImpl;
        }
    }

    /**
     * Activity-retained scope. It is the parent of every activity scope and view-model scope built
     * from it.
     */
    private static final class ActivityRetainedCImpl extends ActivityRetainedComponent {
        private final AppComponentImpl appImpl;
        private final ActivityRetainedCImpl selfRef = this;
        /**
         * Cached by DoubleCheck, so getActivityRetainedLifecycle() returns the same object for the
         * life of this scope.
         */
        Provider lifecycleProvider;

        ActivityRetainedCImpl(AppComponentImpl appImpl, SavedStateHandleHolder holder) {
            this.appImpl = appImpl;
            initialize(holder);
        }

        private void initialize(SavedStateHandleHolder holder) {
            // The holder is unused. The lifecycle is built lazily on the first get().
            this.lifecycleProvider = DoubleCheck.provider(new SwitchingProvider(appImpl, selfRef, 0));
        }

        @Override
        public ActivityComponentBuilder activityComponentBuilder() {
            // Every activity builder returned here shares this retained scope as its parent.
            return new ActivityCBuilder(appImpl, selfRef);
        }

        @Override
        public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
            return (ActivityRetainedLifecycle) lifecycleProvider.get();
        }

        /**
         * Only id 0 exists, and it supplies the ActivityRetainedLifecycle.
         */
        private static final class SwitchingProvider implements Provider {
            private final AppComponentImpl appImpl;
            private final ActivityRetainedCImpl retainedImpl;
            private final int id;

            SwitchingProvider(AppComponentImpl appImpl, ActivityRetainedCImpl retainedImpl, int id) {
                this.appImpl = appImpl;
                this.retainedImpl = retainedImpl;
                this.id = id;
            }

            @Override
            public Object get() {
                if (id != 0) {
                    throw new AssertionError(id);
                }
                return ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory
                        .provideActivityRetainedLifecycle();
            }
        }
    }

    /**
     * Holds every application-wide binding.
     */
    private static final class AppComponentImpl extends ApplicationComponent {
        /**
         * Alias of this, handed to every SwitchingProvider and child builder.
         */
        private final AppComponentImpl selfRef = this;
        /**
         * Source of the provide methods that several cases below and the helper methods call.
         */
        private final AppModule providerModule;
        private final ApplicationContextModule contextModule;
        /**
         * Each field holds the provider for one binding, and all are null until initialize runs in
         * the constructor. They cache unless initialize leaves them unwrapped.
         */
        Provider hostConfigProvider;
        Provider playerStateProvider;
        Provider eventFlowProvider;
        Provider jsonProvider;
        Provider guestFavoritesStoreProvider;
        Provider stationRepositoryProvider;
        Provider playbackSessionStoreProvider;
        Provider androidAutoStateProvider;
        Provider phoneUiPlaybackSyncProvider;
        Provider identityProviderProvider;
        Provider playbackAnalyticsProvider;
        Provider nowPlayingRepositoryProvider;
        Provider lifecycleScopeProvider;
        Provider readOnlyEventFlowProvider;
        Provider sessionTokenProvider;

        AppComponentImpl(ApplicationContextModule contextModule, AppModule appModule) {
            // Stores both modules, then creates every provider. Nothing is built yet, because each
            // provider waits for its first get().
            this.providerModule = appModule;
            this.contextModule = contextModule;
            initialize(contextModule, appModule);
        }

        static ApplicationContextModule contextModuleOf(AppComponentImpl impl) {
            // Lets the nested static providers read the context module.
            return impl.contextModule;
        }

        static AppModule providerModuleOf(AppComponentImpl impl) {
            return impl.providerModule;
        }

        /**
         * Ids are not assigned in numeric order; for example jsonProvider gets 4 and
         * stationRepositoryProvider gets 3. Assignment order here does not matter, because nothing
         * calls get() during initialize. Every field must be set before the first get(), since
         * cases read other fields.
         */
        private void initialize(ApplicationContextModule contextModule, AppModule providerModule) {
            // Id 0 builds HostConfig once, from AppModule and the application context.
            this.hostConfigProvider = DoubleCheck.provider(new SwitchingProvider(selfRef, 0));
            // Id 1 is the one MutableStateFlow of player state, shared by UberController and every
            // StateDrivenPlayer.
            this.playerStateProvider = DoubleCheck.provider(new SwitchingProvider(selfRef, 1));
            // Id 2 is the MutableSharedFlow of events. Id 13 builds its SharedFlow from this same
            // cached instance.
            this.eventFlowProvider = DoubleCheck.provider(new SwitchingProvider(selfRef, 2));
            // Id 4 is the single Json instance, used by StationRepository and UberController.
            this.jsonProvider = DoubleCheck.provider(new SwitchingProvider(selfRef, 4));
            // Id 5 is GuestFavoritesStore, built on its own preferences() result.
            this.guestFavoritesStoreProvider = DoubleCheck.provider(new SwitchingProvider(selfRef, 5));
            // Id 3 builds StationRepository, which matches the casts in stationRepository()
            // and customPlayer(). Giving this field another id would fail there with a
            // ClassCastException.
            this.stationRepositoryProvider = DoubleCheck.provider(new SwitchingProvider(selfRef, 3));
            // Ids 6, 7 and 8 are each built once and then shared.
            this.playbackSessionStoreProvider = DoubleCheck.provider(new SwitchingProvider(selfRef, 6));
            this.androidAutoStateProvider = DoubleCheck.provider(new SwitchingProvider(selfRef, 7));
            this.phoneUiPlaybackSyncProvider = DoubleCheck.provider(new SwitchingProvider(selfRef, 8));
            // Id 10 is cached, so every PlaybackAnalytics built by id 9 shares one
            // IdentityProvider.
            this.identityProviderProvider = DoubleCheck.provider(new SwitchingProvider(selfRef, 10));
            // Not cached: each player releases its own analytics when it is released.
            this.playbackAnalyticsProvider = new SwitchingProvider(selfRef, 9);
            // Ids 11 to 13 are cached. Every exceptionHandler() call reuses the CoroutineScope
            // from id 12.
            this.nowPlayingRepositoryProvider = DoubleCheck.provider(new SwitchingProvider(selfRef, 11));
            this.lifecycleScopeProvider = DoubleCheck.provider(new SwitchingProvider(selfRef, 12));
            this.readOnlyEventFlowProvider = DoubleCheck.provider(new SwitchingProvider(selfRef, 13));
            // A new session token is built on every request.
            this.sessionTokenProvider = new SwitchingProvider(selfRef, 14);
        }

        @Override
        public PlaybackSessionStore playbackSessionStore() {
            // Returns the shared id-6 instance, and the first call builds it.
            return (PlaybackSessionStore) playbackSessionStoreProvider.get();
        }

        @Override
        public PhoneUiPlaybackSync phoneUiPlaybackSyncState() {
            return (PhoneUiPlaybackSync) phoneUiPlaybackSyncProvider.get();
        }

        @Override
        public StateDrivenPlayer customPlayer() {
            // Not cached: each call builds a new StateDrivenPlayer. Every argument is a shared
            // cached instance except PlaybackAnalytics, which id 9 builds anew. Two calls
            // therefore give two players that share one StationRepository but hold two different
            // PlaybackAnalytics objects.
            return new StateDrivenPlayer(
                    ApplicationContextModule_ProvideContextFactory.provideContext(contextModule),
                    (HostConfig) hostConfigProvider.get(),
                    (MutableStateFlow) playerStateProvider.get(),
                    (MutableSharedFlow) eventFlowProvider.get(),
                    (StationRepository) stationRepositoryProvider.get(),
                    (PlaybackSessionStore) playbackSessionStoreProvider.get(),
                    (AndroidAutoState) androidAutoStateProvider.get(),
                    (PhoneUiPlaybackSync) phoneUiPlaybackSyncProvider.get(),
                    (PlaybackAnalytics) playbackAnalyticsProvider.get(),
                    (OpenFMNowPlayingRepository) nowPlayingRepositoryProvider.get());
        }

        @Override
        public MutableStateFlow playerState() {
            return (MutableStateFlow) playerStateProvider.get();
        }

        @Override
        public StationRepository stationRepository() {
            return (StationRepository) stationRepositoryProvider.get();
        }

        /**
         * Empty body: nothing is injected into the application object from this graph.
         */
        @Override
        public void injectApplication(OpenFMApplication openFMApplication) {
        }

        @Override
        public AndroidAutoState androidAutoState() {
            return (AndroidAutoState) androidAutoStateProvider.get();
        }

        ComponentName componentName() {
            // Not cached. Only id 14 calls it, so each new SessionToken gets a freshly built
            // ComponentName.
            return ComponentNameProvider.create(providerModule,
                    ApplicationContextModule_ProvideContextFactory.provideContext(contextModule));
        }

        /**
         * Not cached: rebuilt on every call from the context and the cached CoroutineScope from id
         * 12.
         */
        CoroutineExceptionHandler exceptionHandler() {
            return ExceptionHandlerProvider.create(providerModule,
                    ApplicationContextModule_ProvideContextFactory.provideContext(contextModule),
                    (CoroutineScope) lifecycleScopeProvider.get());
        }

        SharedPreferences preferences() {
            // Not cached: every call runs AppModule's provideSingularPrefs again. Ids 5, 6 and 10
            // and UberController's provider each call it, and each of them receives the result of
            // its own call.
            return PreferencesProvider.create(providerModule,
                    ApplicationContextModule_ProvideContextFactory.provideContext(contextModule));
        }

        @Override
        public ActivityRetainedComponentBuilder retainedComponentBuilder() {
            // Each call returns a new retained builder rooted in this application scope.
            return new ActivityRetainedCBuilder(selfRef);
        }

        @Override
        public ServiceComponentBuilder serviceComponentBuilder() {
            // Each call returns a new service builder rooted in this application scope.
            return new ServiceCBuilder(selfRef);
        }

        /**
         * One class serves all ids from 0 to 14. Whether a result is cached depends only on how
         * initialize wrapped the instance.
         */
        private static final class SwitchingProvider implements Provider {
            private final AppComponentImpl appImpl;
            private final int id;

            SwitchingProvider(AppComponentImpl appImpl, int id) {
                this.appImpl = appImpl;
                this.id = id;
            }

            // Builds the binding registered under this provider's id.
            @Override
            public Object get() {
                // Dependencies are fetched through the other fields' providers, so the first get()
                // of a binding may first build the cached bindings it depends on.
                switch (id) {
                    case 0: return HostConfigProvider.create(
                            AppComponentImpl.providerModuleOf(appImpl),
                            ApplicationContextModule_ProvideContextFactory.provideContext(
                                    AppComponentImpl.contextModuleOf(appImpl)));
                    case 1: return StateFlowProvider.create(
                            AppComponentImpl.providerModuleOf(appImpl));
                    case 2: return EventFlowProvider.create(
                            AppComponentImpl.providerModuleOf(appImpl));
                    // Arguments are evaluated left to right, so a first get() here builds ids 4, 0
                    // and 5 in that order if they are not yet cached.
                    case 3: return new StationRepository(
                            (Json) appImpl.jsonProvider.get(),
                            (HostConfig) appImpl.hostConfigProvider.get(),
                            (GuestFavoritesStore) appImpl.guestFavoritesStoreProvider.get());
                    case 4: return JsonProvider.create(
                            AppComponentImpl.providerModuleOf(appImpl));
                    // Ids 5 and 6 each make a separate preferences() call.
                    case 5: return new GuestFavoritesStore(appImpl.preferences());
                    case 6: return new PlaybackSessionStore(appImpl.preferences());
                    // Ids 7 and 8 take no arguments.
                    case 7: return new AndroidAutoState();
                    case 8: return new PhoneUiPlaybackSync();
                    // Takes the IdentityProvider from identityProviderProvider (id 10), which itself is
                    // built from preferences().
                    case 9: return new PlaybackAnalytics(
                            ApplicationContextModule_ProvideContextFactory.provideContext(
                                    AppComponentImpl.contextModuleOf(appImpl)),
                            (HostConfig) appImpl.hostConfigProvider.get(),
                            (IdentityProvider) appImpl.identityProviderProvider.get());
                    // Id 10 is cached, so this case runs once and its preferences() call happens
                    // only once.
                    case 10: return AnalyticsIdProviderFactory.create(
                            AppComponentImpl.providerModuleOf(appImpl),
                            ApplicationContextModule_ProvideContextFactory.provideContext(
                                    AppComponentImpl.contextModuleOf(appImpl)),
                            appImpl.preferences());
                    case 11: return new OpenFMNowPlayingRepository(
                            (HostConfig) appImpl.hostConfigProvider.get());
                    case 12: return LifecycleScopeProvider.create(
                            AppComponentImpl.providerModuleOf(appImpl));
                    // Hands the cached id-2 flow to AppModule.
                    case 13: return ReadOnlyEventFlowProvider.create(
                            AppComponentImpl.providerModuleOf(appImpl),
                            (MutableSharedFlow) appImpl.eventFlowProvider.get());
                    // Like componentName(), this is uncached: each get() makes a new ComponentName
                    // and a new SessionToken.
                    case 14: return SessionTokenProvider.create(
                            AppComponentImpl.providerModuleOf(appImpl),
                            appImpl.componentName(),
                            ApplicationContextModule_ProvideContextFactory.provideContext(
                                    AppComponentImpl.contextModuleOf(appImpl)));
                    // Ids outside 0 to 14 throw AssertionError carrying the id.
                    default: throw new AssertionError(id);
                }
            }
        }
    }
}
