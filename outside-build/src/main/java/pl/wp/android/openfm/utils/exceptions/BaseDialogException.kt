package pl.wp.android.openfm.utils.exceptions

import android.content.Context

/**
 * Base class for exceptions that can be presented to user in the form of dialog.
 */
abstract class BaseDialogException : Throwable {

    constructor() : super()
    constructor(throwable: Throwable) : super(throwable)

    /**
     * The message is built from a Context, unlike the toast base, which exposes a resource id.
     */
    abstract fun getUserMessage(context: Context): String
}
