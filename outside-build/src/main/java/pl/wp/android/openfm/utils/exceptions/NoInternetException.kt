package pl.wp.android.openfm.utils.exceptions

import pl.wp.android.openfm.R

/**
 * Thrown if there is no internet connection.
 */
class NoInternetException(throwable: Throwable) : BaseToastException(throwable) {

    /**
     * The message is the same whatever the wrapped cause is.
     */
    override val userMessageResourceId: Int = R.string.error_internet_disconnected
}
