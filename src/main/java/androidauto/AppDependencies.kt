package androidauto

/** Application-graph entry point for code that Hilt does not build, such as broadcast receivers. */
interface AppDependencies {
    val androidAutoState: AndroidAutoState
}
