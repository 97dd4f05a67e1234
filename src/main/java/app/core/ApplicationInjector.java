package app.core;

import pl.wp.android.openfm.OpenFMApplication;

/**
 * Member injection entry point for the OpenFMApplication instance.
 */
public interface ApplicationInjector {
    void injectApplication(OpenFMApplication openFMApplication);
}
