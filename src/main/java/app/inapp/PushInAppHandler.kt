/*
 * The class reads the in-app meta from a push bundle and either starts a test session or displays
 * a stored campaign. The lookup runs on the calling thread and the display on the instance's task
 * handler.
 */
package app.inapp

import android.content.Context
import android.os.Bundle
import core.SdkInstance
import org.json.JSONObject
import testdata.TestInAppCampaignData

/**
 * Handles a push that carries an in-app under the key "inapp_meta":
 * {"campaign_id": id, "test": true, "attributes": {..}, "headers": {..}}. The campaign is shown, or,
 * for a test, a test in-app session is started for it.
 */
internal class PushInAppHandler(private val sdkInstance: SdkInstance) {
    private val tag = "InApp_PushInAppHandler"

    fun showInApp(context: Context, pushPayload: Bundle) {
        // A push without the key returns quietly. Malformed JSON, or a missing campaign_id in the
        // next line, throws JSONException.
        val inAppMeta = JSONObject(pushPayload.getString("inapp_meta") ?: return)
        val campaignId = inAppMeta.getString("campaign_id")
        sdkInstance.logger.log { "$tag showInApp() : $campaignId" }
        // optBoolean gives false when "test" is absent, so ordinary pushes take the display path.
        if (inAppMeta.optBoolean("test")) {
            SdkServiceProvider.getControllerForInstance(sdkInstance).startTestInAppSession(
                context,
                TestInAppCampaignData(campaignId, inAppMeta.optJSONObject("headers") ?: JSONObject()),
                inAppMeta.optJSONObject("attributes") ?: JSONObject(),
            )
            return
        }
        // Only campaigns already in the repository can be shown; an unknown id is logged and
        // dropped.
        val campaign = SdkServiceProvider.getRepository(context, sdkInstance).getCampaignById(campaignId) ?: run {
            sdkInstance.logger.log { "$tag showInApp() : $campaignId not found" }
            return
        }
        sdkInstance.taskHandler.submit {
            // The cache's listener receives self-handled campaigns; other types go to the view
            // handler.
            display(sdkInstance, payloadOf(campaign), SdkServiceProvider.getCache(sdkInstance).selfHandledListener)
        }
    }
}
