/*
 * Helpers for in-app code: one stamps campaign identity onto event properties, the other asks the
 * instance's repository whether the in-app module is on.
 */
package app.inapp

import android.content.Context
import core.Properties
import core.SdkInstance
import org.json.JSONObject

internal object CampaignPayloadUtils {

    fun addCampaignAttributes(properties: Properties, campaignId: String, campaignName: String, campaignContext: JSONObject?) {
        properties.addAttribute("campaign_id", campaignId).addAttribute("campaign_name", campaignName)
        // campaign_context is added only when the campaign has one, so other campaigns carry just
        // id and name.
        campaignContext?.let { properties.addAttribute("campaign_context", it) }
    }

    fun isModuleEnabled(context: Context, sdkInstance: SdkInstance) =
        SdkServiceProvider.getRepository(context, sdkInstance).isModuleEnabled()
}
