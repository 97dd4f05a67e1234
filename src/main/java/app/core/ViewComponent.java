package app.core;

import dagger.hilt.internal.GeneratedComponent;

/**
 * Hilt's ViewComponent; it has no bindings of its own.
 */
public abstract class ViewComponent implements GeneratedComponent,
        dagger.hilt.android.components.ViewComponent {
}
