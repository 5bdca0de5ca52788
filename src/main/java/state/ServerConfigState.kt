package state

import config.ServerConfiguration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull

/**
 * The server configuration as a flow: it emits the current configuration, once one is loaded,
 * and each one loaded after it.
 */
class ServerConfigState(private val state: StateFlow<ServerConfiguration?>) :
    Flow<ServerConfiguration> by state.filterNotNull() {

    /** The current configuration, null until one is loaded. */
    val value: ServerConfiguration?
        get() = state.value
}
