package app.core;

import dagger.hilt.internal.GeneratedComponent;

/**
 * Hilt's ServiceComponent; it has no bindings of its own.
 */
public abstract class ServiceComponent implements GeneratedComponent,
        dagger.hilt.android.components.ServiceComponent {
}
