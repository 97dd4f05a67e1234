/*
 * Supplies DeviceInfo from the platform: manufacturer, model and OS release are copied from Build
 * once at construction, while the tablet flag is read from a boolean resource on first use.
 */
package pl.wp.android.openfm.framework.base

import android.content.Context
import android.os.Build
import common.modules.app.radio.domain.adapters.system.device.DeviceInfo
import common.modules.app.radio.system.runtime.MusicNotificationSettings
import pl.wp.android.openfm.R

class DeviceInfoImpl(
    runtimeSystemFields: MusicNotificationSettings,
    private val context: Context
) : DeviceInfo {

    override val manufacturer: String = Build.MANUFACTURER

    override val model: String = Build.MODEL

    override val osVersion: String = Build.VERSION.RELEASE

    override val isTablet: Boolean
        get() = isTabletLazy

    private val isTabletLazy by lazy {
        // Cached after the first read; if resources is null the device counts as not a tablet.
        context.resources?.getBoolean(R.bool.isTablet) ?: false
    }
}
