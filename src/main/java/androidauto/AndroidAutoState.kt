package androidauto

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Whether an Android Auto head unit is connected to the media service. */
class AndroidAutoState {
    private val state = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = state

    fun setConnected(connected: Boolean) {
        state.value = connected
    }
}
