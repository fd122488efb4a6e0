/*
 * Keeps the synced triggers for each SDK instance and data type, both in memory and in a
 * preferences file, and checks each tracked event against them. initialiseModule loads what the
 * last sync stored, syncCampaigns replaces it, and deleteData wipes both along with pending waits.
 * evaluateEvent reports all campaigns made eligible by one event together to the registered
 * listener. Secondary-condition timeouts go to a single scheduler thread, which reports expiry
 * through the same listener.
 */
package evaluation

import android.content.Context
import core.Event
import core.SdkInstance
import evaluator.CampaignEvaluationListener
import evaluator.CampaignFailureReason
import evaluator.CampaignSyncData
import evaluator.DataType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import utils.currentMillis

/**
 * Evaluates tracked events against each instance's synced triggers. A trigger is
 * {"primary_condition": condition, "secondary_condition": condition, "wait_period": seconds}, a
 * condition {"event_name": name, "attributes": {name: value}}. A campaign is eligible on an event
 * that meets its primary condition, or, where it has a secondary one, on an event that meets that
 * within wait_period after the primary.
 */
object ModuleManager {

    /**
     * Holds, for one instance and data type, the triggers by campaign id. It also holds a pending
     * timeout for each campaign whose primary condition has matched and whose secondary condition
     * is awaited, and the listener that gets results.
     */
    private class ModuleState {
        val campaigns = ConcurrentHashMap<String, CampaignSyncData>()
        val secondaryWaits = ConcurrentHashMap<String, ScheduledFuture<*>>()
        var listener: CampaignEvaluationListener? = null
    }

    private val tag = "Evaluation_ModuleManager"
    private val states = ConcurrentHashMap<Pair<SdkInstance, DataType>, ModuleState>()
    /**
     * One daemon thread, shared by all instances, runs every secondary-wait timeout.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "trigger-waits").apply { isDaemon = true } }

    /**
     * Created on first use, so registerListener, initialiseModule and evaluateEvent may come in
     * any order; results found before a listener is registered go to no one.
     */
    private fun state(sdkInstance: SdkInstance, dataType: DataType) = states.getOrPut(sdkInstance to dataType) { ModuleState() }

    /**
     * One preferences file per data type and instance id, so different instances and data types
     * never share stored triggers.
     */
    private fun preferences(context: Context, sdkInstance: SdkInstance, dataType: DataType) =
        context.getSharedPreferences("evaluator_${dataType}_${sdkInstance.instanceMeta.instanceId}", Context.MODE_PRIVATE)

    fun registerListener(sdkInstance: SdkInstance, dataType: DataType, listener: CampaignEvaluationListener) {
        state(sdkInstance, dataType).listener = listener
    }

    /**
     * Loads the triggers stored by the last sync.
     */
    fun initialiseModule(context: Context, sdkInstance: SdkInstance, dataType: DataType) {
        // A missing key reads as an empty array, so a first start loads nothing; the entries are
        // added on top of what is already in memory rather than replacing it.
        val stored = JSONArray(preferences(context, sdkInstance, dataType).getString("campaigns", "[]"))
        val campaigns = state(sdkInstance, dataType).campaigns
        for (index in 0 until stored.length()) {
            val json = stored.getJSONObject(index)
            val campaign = CampaignSyncData(json.getString("campaign_id"), json.getJSONObject("trigger"), json.getLong("expiry_time"))
            campaigns[campaign.campaignId] = campaign
        }
    }

    /**
     * Replaces the instance's triggers with these, and stores them.
     */
    fun syncCampaigns(context: Context, sdkInstance: SdkInstance, dataType: DataType, campaigns: List<CampaignSyncData>) {
        val state = state(sdkInstance, dataType)
        // Clearing first drops the campaigns that are absent from the new list.
        state.campaigns.clear()
        campaigns.forEach { state.campaigns[it.campaignId] = it }
        val stored = JSONArray()
        campaigns.forEach {
            stored.put(JSONObject().put("campaign_id", it.campaignId).put("trigger", it.trigger).put("expiry_time", it.expiryTime))
        }
        // apply writes asynchronously, but the in-memory map is already updated, so evaluation
        // sees the new triggers at once.
        preferences(context, sdkInstance, dataType).edit().putString("campaigns", stored.toString()).apply()
    }

    fun deleteData(context: Context, sdkInstance: SdkInstance, dataType: DataType) {
        val state = state(sdkInstance, dataType)
        state.campaigns.clear()
        // cancel(false) stops the timeouts that have not yet run, so no expiry failure is reported
        // for them after the delete.
        state.secondaryWaits.values.forEach { it.cancel(false) }
        state.secondaryWaits.clear()
        preferences(context, sdkInstance, dataType).edit().clear().apply()
    }

    fun evaluateEvent(context: Context, sdkInstance: SdkInstance, dataType: DataType, event: Event) {
        val state = state(sdkInstance, dataType)
        val eligibleCampaigns = mutableMapOf<String, Event>()
        for (campaign in state.campaigns.values) {
            // A campaign whose expiry time, in milliseconds, has passed is skipped but stays in
            // the map.
            if (campaign.expiryTime < currentMillis()) continue
            val campaignId = campaign.campaignId
            val secondaryCondition = campaign.trigger.optJSONObject("secondary_condition")
            // While a campaign waits for its secondary condition, only that condition is checked;
            // a repeat of the primary event neither restarts nor extends the wait.
            if (state.secondaryWaits.containsKey(campaignId)) {
                if (meets(secondaryCondition, event)) {
                    // Removing the wait before reporting means the timeout task, if it runs
                    // anyway, finds no entry and reports nothing.
                    state.secondaryWaits.remove(campaignId)?.cancel(false)
                    eligibleCampaigns[campaignId] = event
                }
                continue
            }
            if (!meets(campaign.trigger.optJSONObject("primary_condition"), event)) continue
            // Without a secondary condition, the primary match alone makes the campaign eligible.
            if (secondaryCondition == null) {
                eligibleCampaigns[campaignId] = event
                continue
            }
            sdkInstance.logger.log { "$tag evaluateEvent() : $campaignId waits for its secondary condition" }
            // For example, a wait_period of 30 schedules this timeout 30 seconds ahead. A matching
            // secondary event within those seconds removes the entry first; otherwise the timeout
            // removes it and reports SECONDARY_PATH_TIME_EXPIRED for this campaign alone. A
            // missing wait_period reads as 0, so the timeout is scheduled with no delay.
            state.secondaryWaits[campaignId] = scheduler.schedule(Runnable {
                if (state.secondaryWaits.remove(campaignId) != null) {
                    state.listener?.onCampaignEvaluationFailed(CampaignFailureReason.SECONDARY_PATH_TIME_EXPIRED, setOf(campaignId))
                }
            }, campaign.trigger.optLong("wait_period"), TimeUnit.SECONDS)
        }
        // All campaigns made eligible by this one event are reported in a single call; the
        // listener is not called when there are none.
        if (eligibleCampaigns.isNotEmpty()) {
            state.listener?.onCampaignEvaluationSuccess(eligibleCampaigns)
        }
    }

    private fun meets(condition: JSONObject?, event: Event): Boolean {
        // A missing condition, or a different event name, never matches.
        if (condition == null || condition.optString("event_name") != event.name) return false
        // A condition without attributes matches on the event name alone.
        val attributes = condition.optJSONObject("attributes") ?: return true
        // Every condition attribute must equal the event's attribute when both are compared as
        // strings, so 2 matches "2". Extra event attributes are ignored. An attribute missing from
        // the event gives null, which never equals a string.
        return attributes.keys().asSequence().all { attributes.get(it).toString() == event.attributes.opt(it)?.toString() }
    }
}
