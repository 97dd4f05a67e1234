/*
 * Koin definitions for the settings screen: one SharedPreferences-backed storage feeds a single
 * reader and writer, the two use cases get a fresh instance per request around that shared writer,
 * and each view model is built from a caller-supplied state. Koin resolves SharedPreferences,
 * PlayerLocalStorage and ConfigProvider lazily, so requesting these fails unless another loaded
 * module defines them.
 */
package pl.wp.android.openfm.di

import android.content.SharedPreferences
import com.openfm.app.core.analytics.settings.SettingsTracker
import com.openfm.app.core.data.settings.SettingsStorage
import com.openfm.app.core.domain.settings.usecase.SettingsUpdateUseCase
import com.openfm.app.core.domain.settings.usecase.SettingsSyncUseCase
import com.openfm.app.core.domain.settings.access.SettingsReader
import com.openfm.app.core.domain.settings.access.SettingsWriter
import com.openfm.app.core.infrastructure.storage.prefs.SharedPrefsSettingsStorage
import com.openfm.app.core.infrastructure.config.ConfigProvider
import com.openfm.app.core.player.storage.PlayerLocalStorage
import org.koin.dsl.module
import pl.wp.android.openfm.ui.settings.SettingsState
import pl.wp.android.openfm.ui.settings.SettingsViewModel

val settingsFragmentModule = module {

    // Bound to the SettingsStorage type, so the reader and writer resolve this same instance.
    single<SettingsStorage> { SharedPrefsSettingsStorage(get<SharedPreferences>()) }

    single { SettingsReader(get<SettingsStorage>()) }
    single { SettingsWriter(get<SettingsStorage>()) }
    single { SettingsTracker(get<PlayerLocalStorage>()) }

    // A factory builds a new use case on each injection, though all of them write through the one
    // shared writer.
    factory { SettingsUpdateUseCase(get<SettingsWriter>(), get<ConfigProvider>()) }
    factory { SettingsSyncUseCase(get<SettingsWriter>(), get<ConfigProvider>()) }

    // The settings state is passed in as a definition parameter
    factory { (state: SettingsState) ->
        SettingsViewModel(state, get<SettingsReader>(), get<SettingsUpdateUseCase>(), get<SettingsSyncUseCase>())
    }
}
