package app.core;

import dagger.hilt.internal.GeneratedComponent;

/**
 * Hilt's ViewWithFragmentComponent; it has no bindings of its own.
 */
public abstract class ViewWithFragmentComponent implements GeneratedComponent,
        dagger.hilt.android.components.ViewWithFragmentComponent {
}
