/*
 * Keeps one initialised flag per SDK instance, created on first request and shared by all later
 * callers.
 */
package initialisation

import core.SdkInstance
import java.util.concurrent.ConcurrentHashMap

class InitState {
    /**
     * Volatile, so a flag set on one thread is seen by readers on other threads.
     */
    @Volatile
    var isInitialised = false
}

object InitStateProvider {
    private val states = ConcurrentHashMap<SdkInstance, InitState>()

    fun getInitState(sdkInstance: SdkInstance): InitState = states.getOrPut(sdkInstance) { InitState() }
}
