/*
 * Records the events of a test in-app session in the instance's cache under fixed type names. For
 * example, a call to show a nudge at TOP is stored as TEST_INAPP_SHOW_NUDGE_CALLED with position
 * TOP.
 */
package testinapp

import app.inapp.SdkServiceProvider
import core.SdkInstance
import org.json.JSONObject
import positions.InAppPosition
import testdata.TestInAppEvent

/**
 * Keeps the events of a test in-app session, only while one is on.
 */
internal object TestInAppEventHelper {

    fun addEvent(sdkInstance: SdkInstance, event: TestInAppEvent) {
        val cache = SdkServiceProvider.getCache(sdkInstance)
        // With no test meta cached the event is dropped, so events outside a session are never
        // kept.
        if (cache.testInAppMeta != null) cache.testInAppEvents.add(event)
    }

    fun onShowInAppCalled(sdkInstance: SdkInstance) = addEvent(sdkInstance, TestInAppEvent("TEST_INAPP_SHOW_INAPP_CALLED"))

    fun onShowNudgeCalled(sdkInstance: SdkInstance, inAppPosition: InAppPosition) =
        addEvent(sdkInstance, TestInAppEvent("TEST_INAPP_SHOW_NUDGE_CALLED", JSONObject().put("position", inAppPosition.name)))

    fun onCampaignShown(sdkInstance: SdkInstance, campaignId: String) =
        addEvent(sdkInstance, TestInAppEvent("TEST_INAPP_SHOWN", JSONObject().put("campaign_id", campaignId)))
}
