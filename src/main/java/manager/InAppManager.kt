/*
 * Holds the single module manager. It records each initialised instance by id and passes app open
 * and app background on to each instance's controller. initialiseModule must run for an instance
 * before onAppOpen and onAppBackground reach it, while showInApp looks the instance up in the
 * SdkInstance registry instead.
 */
package manager

import android.app.Application
import android.content.Context
import app.inapp.InAppModuleManager
import app.inapp.SdkServiceProvider
import core.SdkInstance
import initialisation.InitStateProvider
import java.util.concurrent.ConcurrentHashMap

/**
 * The in-app module's entry: its start for each SDK instance, and showInApp by instance id.
 */
class InAppManager private constructor() {
    private val instances = ConcurrentHashMap<String, SdkInstance>()

    fun showInApp(context: Context, instanceId: String) {
        // An id not registered with SdkInstance is ignored without any message.
        val sdkInstance = SdkInstance.getInstance(instanceId) ?: return
        SdkServiceProvider.getControllerForInstance(sdkInstance).showInAppIfPossible(context)
    }

    /**
     * Starts the module for the instance: the activity callbacks, the init state and the trigger handler.
     */
    fun initialiseModule(application: Application, sdkInstance: SdkInstance) {
        instances[sdkInstance.instanceMeta.instanceId] = sdkInstance
        InAppModuleManager.register(application)
        // Set before the handler job is submitted, so the job already sees the instance as
        // initialised.
        InitStateProvider.getInitState(sdkInstance).isInitialised = true
        // Runs on the instance's task thread, after any jobs queued before it.
        sdkInstance.taskHandler.submit { SdkServiceProvider.getCampaignHandler(application, sdkInstance).onSdkInitialised() }
    }

    internal fun onAppOpen(context: Context) =
        instances.values.forEach { SdkServiceProvider.getControllerForInstance(it).onAppOpen(context) }

    internal fun onAppBackground(context: Context) =
        instances.values.forEach { SdkServiceProvider.getControllerForInstance(it).onAppBackground(context) }

    companion object {
        private val instance = InAppManager()

        fun getInstance() = instance
    }
}
