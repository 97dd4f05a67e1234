/*
 * Registers with Koin the objects that run legacy local-storage migrations and exposes that module
 * through a getter.
 */
package pl.wp.android.openfm.di

import app.core.lib.common.migration.legacy.runner.MigrationHelper
import app.core.lib.common.migration.legacy.runner.MigrationRunner
import app.core.lib.common.migration.legacy.steps.MigrationSteps
import app.core.lib.common.storage.local.LocalStore
import app.core.lib.common.storage.local.MigrationReader
import org.koin.android.ext.koin.androidApplication
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Every entry is a factory, so each lookup builds new objects; resolving MigrationHelper creates
 * two separate LocalStore instances, one directly and one through MigrationReader.
 */
private val databaseMigrationModule = module {
    factory { LocalStore(androidApplication()) }
    factory { MigrationHelper(get<LocalStore>(), get<MigrationRunner>()) }
    factory { MigrationRunner(get<MigrationReader>(), get<MigrationSteps>()) }
    factory { MigrationReader(get<LocalStore>()) }
}

fun getDatabaseMigrationModule(): Module {
    return databaseMigrationModule
}
