/*
 * Declares the types shared between the evaluator and its callers: the data types, the failure
 * reasons, the stored trigger for each campaign, and the listener that receives results.
 */
package evaluator

import core.Event
import org.json.JSONObject

enum class DataType { IN_APP }

enum class CampaignFailureReason { SECONDARY_PATH_TIME_EXPIRED }

/**
 * A campaign's trigger as the evaluator keeps it; expiryTime in milliseconds.
 */
class CampaignSyncData(val campaignId: String, val trigger: JSONObject, val expiryTime: Long)

interface CampaignEvaluationListener {
    /** Campaign ids with the event that made each one eligible. */
    fun onCampaignEvaluationSuccess(eligibleCampaigns: Map<String, Event>)

    /**
     * ModuleManager calls this with one campaign id when a secondary wait times out.
     */
    fun onCampaignEvaluationFailed(campaignFailureReason: CampaignFailureReason, campaignIds: Set<String>)
}
