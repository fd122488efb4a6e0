/*
 * Carries the campaign details handed to the app: the campaign's id, name and context with its
 * account, and, for lifecycle calls, the activity concerned.
 */
package inappdata

import android.app.Activity
import core.AccountMeta
import org.json.JSONObject

data class CampaignData(val campaignId: String, val campaignName: String, val campaignContext: JSONObject?)

data class InAppData(val campaignData: CampaignData, val accountMeta: AccountMeta)

data class LifecycleData(val activity: Activity, val inAppData: InAppData)

/**
 * A self-handled campaign for the app to show itself: its data and its content.
 */
data class SelfHandledCampaignData(val campaignData: CampaignData, val content: String)
