/*
 * Lists the three toast states: hidden, favorite added, favorite removed.
 */
package pl.wp.android.openfm.framework.toast

enum class ToastState {
    NOT_VISIBLE, SHOW_ADDED_FAVORITE, SHOW_REMOVE_FAVORITE
}
