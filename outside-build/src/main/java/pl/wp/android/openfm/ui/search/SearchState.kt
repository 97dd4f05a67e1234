/*
 * Immutable MvRx search-screen state; @PersistState restores the typed query and list position
 * after process death.
 */
package pl.wp.android.openfm.ui.search

import core.app.radio.shared.domain.model.SearchResult
import com.airbnb.mvrx.Async
import com.airbnb.mvrx.MvRxState
import com.airbnb.mvrx.PersistState
import com.airbnb.mvrx.Uninitialized

data class SearchState(
    @PersistState val typedSearchText: String = "",
    @PersistState val listPosition: Int = 0,
    val searchResult: Async<SearchResult> = Uninitialized
) : MvRxState
