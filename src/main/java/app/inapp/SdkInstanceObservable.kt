package app.inapp

import core.SdkInstance
import java.util.Observable

/**
 * Observable that notifies its observers with an SdkInstance.
 */
class SdkInstanceObservable : Observable() {

    fun dispatchSdkInstance(sdkInstance: SdkInstance) {
        // java.util.Observable ignores notifyObservers unless the changed flag is set first.
        setChanged()
        notifyObservers(sdkInstance)
    }
}
