package pl.wp.android.openfm

import app.analytics.SingularAnalytics
import app.core.GeneratedApplication

/** The application: builds the DI graph (in GeneratedApplication) and sets attribution's global properties. */
class OpenFMApplication : GeneratedApplication() {
    override fun onCreate() {
        super.onCreate()
        SingularAnalytics.setGlobalProperties()
    }
}
