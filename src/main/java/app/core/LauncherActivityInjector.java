/*
 * Contract for filling a LauncherActivity's members from the activity graph.
 */
package app.core;

import pl.wp.android.openfm.LauncherActivity;

public interface LauncherActivityInjector {
  void inject(LauncherActivity launcherActivity);
}
