/*
 * Collects non-delivery reasons in memory, one entry per campaign and reason, and saves them
 * through the instance's repository when a sync job asks.
 */
package app.inapp

import android.content.Context
import campaigns.InAppCampaign
import core.SdkInstance
import models.EvaluationStatusCode
import org.json.JSONObject
import payloads.CampaignPayload
import stats.TriggerCondition
import utils.currentMillis

/**
 * Collects why campaigns were not delivered, until they are written to storage for upload.
 */
internal class DeliveryLogger(private val sdkInstance: SdkInstance) {
    /**
     * Guarded by its own monitor, because record and writeStatsToStorage both synchronize on this
     * list.
     */
    private val stats = mutableListOf<JSONObject>()

    fun updateStatus(payload: CampaignPayload, statusCode: EvaluationStatusCode) {
        record(payload.campaignId, statusCode.name)
    }

    fun logTriggerCampaignFailure(campaigns: List<InAppCampaign>, condition: TriggerCondition) {
        campaigns.forEach { record(it.campaignMeta.campaignId, condition.name) }
    }

    fun writeStatsToStorage(context: Context) {
        synchronized(stats) {
            // An empty list never touches the repository.
            if (stats.isEmpty()) return
            SdkServiceProvider.getRepository(context, sdkInstance).saveStats(stats)
            // The list is cleared only after saveStats returns, so if saving throws, the entries
            // stay for the next write.
            stats.clear()
        }
    }

    private fun record(campaignId: String, reason: String) = synchronized(stats) {
        sdkInstance.logger.log { "InApp_DeliveryLogger record() : $campaignId $reason" }
        // Each entry looks like {"campaign_id": id, "reason": code name, "time": epoch millis}.
        stats.add(JSONObject().put("campaign_id", campaignId).put("reason", reason).put("time", currentMillis()))
    }
}
