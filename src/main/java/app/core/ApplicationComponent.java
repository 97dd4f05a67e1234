package app.core;

import androidauto.AndroidAutoState;
import androidauto.AppDependencies;
import app.nowplaying.ServiceDependencies;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponent;

/**
 * The application-wide component. Besides Hilt's entry points it serves the media service's
 * ServiceDependencies and the receivers' AppDependencies from the same bindings.
 */
public abstract class ApplicationComponent implements GeneratedComponent,
        dagger.hilt.components.SingletonComponent,
        HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
        ServiceComponentManager.ServiceComponentBuilderEntryPoint,
        ApplicationInjector, ServiceDependencies, AppDependencies {
    @Override
    public AndroidAutoState getAndroidAutoState() {
        return androidAutoState();
    }
}
