/*
 * Gives storage-side helpers: the enabled flag, read from the instance's meta, and event storage
 * through the instance's core repository.
 */
package db

import android.content.Context
import core.SdkInstance
import ub.EventMessage
import xa.StorageProvider

object SdkUtils {

    /**
     * Reads only the flag set on the instance; the context is not used.
     */
    fun isSdkEnabled(context: Context, sdkInstance: SdkInstance) = sdkInstance.instanceMeta.isSdkEnabled

    /**
     * Stores the event for upload.
     */
    fun sendEventMessage(context: Context, eventMessage: EventMessage, sdkInstance: SdkInstance) {
        StorageProvider.getRepository(context, sdkInstance).addEvent(eventMessage)
    }
}
