/*
 * Declares the callbacks the app implements to receive self-handled campaigns and news of in-apps
 * being shown or dismissed.
 */
package listeners

import inappdata.LifecycleData
import inappdata.SelfHandledCampaignData

/**
 * Implemented by the app: receives the self-handled campaign, or null when none is eligible.
 */
interface SelfHandledInAppListener {
    fun onSelfHandledAvailable(data: SelfHandledCampaignData?)
}

/**
 * Implemented by the app: told when an in-app is shown or dismissed.
 */
interface InAppLifeCycleListener {
    fun onShown(data: LifecycleData)

    fun onDismiss(data: LifecycleData)
}
