/*
 * Lazily creates and caches one of each in-app service per SDK instance, so every job, handler and
 * view shares the same cache, repository, logger and controller for an instance.
 */
package app.inapp

import android.content.Context
import core.SdkInstance
import repository.InAppRepository
import utils.appContext

/**
 * One of each in-app service per SDK instance.
 */
internal object SdkServiceProvider {
    private val caches = mutableMapOf<SdkInstance, InAppCache>()
    private val repositories = mutableMapOf<SdkInstance, InAppRepository>()
    private val deliveryLoggers = mutableMapOf<SdkInstance, DeliveryLogger>()
    private val syncObservers = mutableMapOf<SdkInstance, SdkInstanceObservable>()
    private val campaignHandlers = mutableMapOf<SdkInstance, TriggeredInAppHandler>()
    private val controllers = mutableMapOf<SdkInstance, InAppController>()

    @Synchronized
    fun getCache(sdkInstance: SdkInstance) = caches.getOrPut(sdkInstance) { InAppCache() }

    @Synchronized
    fun getRepository(context: Context, sdkInstance: SdkInstance) =
        repositories.getOrPut(sdkInstance) { InAppRepository(appContext(context), sdkInstance) }

    @Synchronized
    fun getDeliveryLogger(sdkInstance: SdkInstance) = deliveryLoggers.getOrPut(sdkInstance) { DeliveryLogger(sdkInstance) }

    @Synchronized
    fun getSyncObserver(sdkInstance: SdkInstance) = syncObservers.getOrPut(sdkInstance) { SdkInstanceObservable() }

    @Synchronized
    fun getCampaignHandler(context: Context, sdkInstance: SdkInstance) =
        campaignHandlers.getOrPut(sdkInstance) { TriggeredInAppHandler(appContext(context), sdkInstance) }

    @Synchronized
    fun getControllerForInstance(sdkInstance: SdkInstance) = controllers.getOrPut(sdkInstance) { InAppController(sdkInstance) }
}
