package app.mediasession

/**
 * Keys of the view-model maps that the DI graph hands to Hilt's view-model factory. The factory
 * looks view models up by class, and the graph's maps match classes by their binary names.
 */
object ViewModelKeys {
    const val className = "app.mediasession.UberController"
}

/** The value stored under each view-model key. */
object ViewModelKeyRegistry {
    @JvmStatic
    fun keys(): Boolean = true
}
