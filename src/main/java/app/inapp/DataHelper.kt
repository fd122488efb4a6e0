/*
 * Runs after a sync to show a test session's campaign. It takes the pending test data from the
 * cache, looks the campaign up in storage and displays it with the cache's self-handled listener.
 */
package app.inapp

import core.SdkInstance

internal class DataHelper {

    /**
     * After a sync, shows the test campaign that a test in-app session's sync brought.
     */
    fun process(sdkInstance: SdkInstance) {
        val cache = SdkServiceProvider.getCache(sdkInstance)
        val testCampaign = cache.testInAppCampaignData ?: return
        // Without a current activity the test data stays in the cache, so a later call can still
        // show it.
        val activity = InAppModuleManager.getActivity() ?: return
        cache.updateTestInAppCampaignData(null)
        val campaign = SdkServiceProvider.getRepository(activity, sdkInstance).getCampaignById(testCampaign.campaignId) ?: return
        display(sdkInstance, payloadOf(campaign), cache.selfHandledListener)
    }
}
