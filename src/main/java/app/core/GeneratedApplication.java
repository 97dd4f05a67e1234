/*
 * Base Application that owns the app-wide component. When the component is first requested, its
 * ApplicationComponentManager calls the supplier, which builds an AppComponent with this
 * application as the context module. onCreate injects the application once, before the rest of
 * start-up runs.
 */
package app.core;

import android.app.Application;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

import pl.wp.android.openfm.OpenFMApplication;

public abstract class GeneratedApplication extends Application implements GeneratedComponentManagerHolder {
    private final ApplicationComponentManager componentManager =
            new ApplicationComponentManager(new ComponentSupplier() {
                @Override
                public Object get() {
                    return AppComponent.builder()
                            .applicationContextModule(new ApplicationContextModule(GeneratedApplication.this))
                            .build();
                }
            });

    @Override
    public final ApplicationComponentManager componentManager() {
        return componentManager;
    }

    /**
     * Guards injectOnce so that a repeat call does not inject the application a second time.
     */
    private boolean injected = false;

    protected void injectOnce() {
        if (!injected) {
            injected = true;
            ((ApplicationInjector) generatedComponent())
                    .injectApplication((OpenFMApplication) UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    @Override
    public void onCreate() {
        // Sentry start metrics bracket injectOnce and super.onCreate, so the recorded span
        // includes building the component graph on first request.
        io.sentry.android.core.performance.AppStartMetrics.onApplicationCreate(this);
        injectOnce();
        super.onCreate();
        io.sentry.android.core.performance.AppStartMetrics.onApplicationPostCreate(this);
    }
}
