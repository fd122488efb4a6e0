/*
 * The class is a single eager instance that records a shown in-app in the shared VisibleCampaigns
 * state, which ViewHandler reads before it shows anything.
 */
package app.inapp

import configmeta.InAppConfigMeta
import core.SdkInstance
import payloads.CampaignPayload
import repository.VisibleCampaigns

/**
 * Keeps VisibleCampaigns up to date as in-apps are shown.
 */
internal class DisplayStateHandler private constructor() {

    fun onInAppShown(payload: CampaignPayload, sdkInstance: SdkInstance) {
        val configMeta = InAppConfigMeta(sdkInstance.instanceMeta.instanceId, payload)
        // Nudges accumulate, so several can be visible at once; any other template replaces the
        // single currentInApp.
        if (payload.templateType == "NON_INTRUSIVE") {
            VisibleCampaigns.visibleNudges.add(configMeta)
        } else {
            VisibleCampaigns.currentInApp = configMeta
        }
    }

    companion object {
        /**
         * The private constructor makes this instance, reached through getInstance, the only one.
         */
        private val instance = DisplayStateHandler()

        fun getInstance() = instance
    }
}
