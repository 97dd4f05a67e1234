package pl.wp.android.openfm.utils.exceptions

/**
 * Base class for exceptions that can be presented to user in the form of toast.
 */
abstract class BaseToastException : Exception {

    constructor() : super()
    constructor(throwable: Throwable) : super(throwable)

    /**
     * A string resource id, not text; callers resolve it.
     */
    abstract val userMessageResourceId: Int
}
