/*
 * Builds the Runnables that the controller submits to the instance's task handler. Each show job
 * picks campaigns from the repository by kind and filters them through eligibleCampaigns. It then
 * passes the first one to showOrSchedule, which either displays it now or schedules it for later.
 * display routes self-handled payloads to a listener on the main thread and everything else to the
 * view handler. Other jobs handle app open and background, stats upload and ending a test session.
 */
package app.inapp

import android.content.Context
import campaigns.InAppCampaign
import core.Event
import core.SdkInstance
import inappdata.CampaignData
import inappdata.SelfHandledCampaignData
import listeners.SelfHandledInAppListener
import models.CampaignState
import models.EvaluationStatusCode
import models.SessionTerminationMeta
import org.json.JSONArray
import org.json.JSONObject
import payloads.CampaignPayload
import payloads.HtmlCampaignPayload
import payloads.NativeCampaignPayload
import payloads.SelfHandledCampaignPayload
import positions.InAppPosition
import repository.VisibleCampaigns
import testdata.TestInAppEvent
import testdata.TestInAppMeta
import utils.postOnMainThread

// The work that InAppController hands to the instance's task handler.

internal fun getShowInAppJob(context: Context, sdkInstance: SdkInstance) = Runnable {
    // General in-apps only: no trigger, not a nudge, not self-handled.
    val campaigns = SdkServiceProvider.getRepository(context, sdkInstance).getCampaigns()
        .filter { it.campaignMeta.run { trigger == null && !isNudge && !isSelfHandled } }
    // The first eligible campaign in the repository's order wins.
    eligibleCampaigns(sdkInstance, campaigns).firstOrNull()?.let { showOrSchedule(context, sdkInstance, it, null) }
}

internal fun getShowNudgeJob(context: Context, sdkInstance: SdkInstance, inAppPosition: InAppPosition) = Runnable {
    // Keeps untriggered nudges for this position that are not already visible, matched by campaign
    // id.
    val campaigns = SdkServiceProvider.getRepository(context, sdkInstance).getCampaigns().filter { campaign ->
        campaign.campaignMeta.run { trigger == null && isNudge && position == inAppPosition } &&
            VisibleCampaigns.visibleNudges.none { it.campaignId == campaign.campaignMeta.campaignId }
    }
    eligibleCampaigns(sdkInstance, campaigns).firstOrNull()?.let { showOrSchedule(context, sdkInstance, it, null) }
}

internal fun getSelfHandledInAppJob(context: Context, sdkInstance: SdkInstance, listener: SelfHandledInAppListener) = Runnable {
    val campaigns = SdkServiceProvider.getRepository(context, sdkInstance).getCampaigns()
        .filter { it.campaignMeta.run { trigger == null && isSelfHandled } }
    val campaign = eligibleCampaigns(sdkInstance, campaigns).firstOrNull()
    if (campaign == null) {
        // The listener also hears about no match, so a caller waiting for an answer always gets
        // one.
        postOnMainThread { listener.onSelfHandledAvailable(null) }
    } else {
        showOrSchedule(context, sdkInstance, campaign, listener)
    }
}

/**
 * Shows the first eligible campaign, in the order given; a self-handled one goes to the listener.
 */
internal fun getShowTriggerInAppJob(
    context: Context,
    sdkInstance: SdkInstance,
    eligibleTriggeredCampaigns: Map<InAppCampaign, Event>,
    selfHandledListener: SelfHandledInAppListener?,
) = Runnable {
    eligibleCampaigns(sdkInstance, eligibleTriggeredCampaigns.keys).firstOrNull()
        ?.let { showOrSchedule(context, sdkInstance, it, selfHandledListener) }
}

internal fun getShowDelayedInAppJob(
    context: Context,
    sdkInstance: SdkInstance,
    campaign: InAppCampaign,
    payload: CampaignPayload,
    listener: SelfHandledInAppListener?,
) = Runnable {
    // The entry is removed before display, so scheduledCampaigns lists only runs that are still
    // pending.
    SdkServiceProvider.getCache(sdkInstance).scheduledCampaigns.remove(campaign.campaignMeta.campaignId)
    display(sdkInstance, payload, listener)
}

internal fun getCampaignStateUpdateJob(context: Context, sdkInstance: SdkInstance, state: CampaignState, campaignId: String) = Runnable {
    SdkServiceProvider.getRepository(context, sdkInstance).updateCampaignState(campaignId, state)
}

internal fun getAppOpenJob(context: Context, sdkInstance: SdkInstance) = Runnable {
    val controller = SdkServiceProvider.getControllerForInstance(sdkInstance)
    // Showing is turned back on at each app open, before the test session check, the meta sync and
    // the campaign handler's onAppOpen, which run in that order.
    SdkServiceProvider.getCache(sdkInstance).updateShowInAppState(true)
    controller.handleTestInAppSession(context)
    controller.syncMeta(context)
    SdkServiceProvider.getCampaignHandler(context, sdkInstance).onAppOpen()
}

internal fun getAppBackgroundJob(context: Context, sdkInstance: SdkInstance) = Runnable {
    SdkServiceProvider.getControllerForInstance(sdkInstance).shutDownPeriodicFlush()
}

/**
 * Uploads the delivery stats and the test in-app session's events.
 */
internal fun getSyncDataJob(context: Context, sdkInstance: SdkInstance) = Runnable {
    SdkServiceProvider.getDeliveryLogger(sdkInstance).writeStatsToStorage(context)
    val cache = SdkServiceProvider.getCache(sdkInstance)
    // A snapshot, so events added during the upload are not removed; on success only the uploaded
    // ones are dropped.
    val events = cache.testInAppEvents.toList()
    if (SdkServiceProvider.getRepository(context, sdkInstance).uploadStats(cache.testInAppMeta, events)) {
        cache.testInAppEvents.removeAll(events)
    }
}

internal fun getTerminateTestInAppSessionJob(
    context: Context,
    sdkInstance: SdkInstance,
    sessionTerminationMeta: SessionTerminationMeta,
) = Runnable {
    val controller = SdkServiceProvider.getControllerForInstance(sdkInstance)
    // The termination event goes only into the uploaded list and is never stored in the cache.
    val terminated = TestInAppEvent("TEST_INAPP_SESSION_TERMINATED", JSONObject().put("reason", sessionTerminationMeta.reason.name))
    // Pending delivery stats are saved before the final upload, as in the sync job.
    SdkServiceProvider.getDeliveryLogger(sdkInstance).writeStatsToStorage(context)
    SdkServiceProvider.getRepository(context, sdkInstance)
        .uploadStats(sessionTerminationMeta.meta, SdkServiceProvider.getCache(sdkInstance).testInAppEvents + terminated)
    // The session is cleared before the in-progress flag is reset and listeners are told it ended.
    controller.clearTestInAppSession(context)
    controller.updateSessionTerminationInProgressState(false)
    controller.onSessionTerminated(context, sessionTerminationMeta)
}

internal fun updateShownState(context: Context, sdkInstance: SdkInstance, campaignData: CampaignData) {
    InAppEventTracker.trackShown(context, sdkInstance, campaignData)
}

/**
 * Keys match the session fields: campaign_id, attributes, start_time and headers.
 */
internal fun testInAppMetaToJson(testInAppMeta: TestInAppMeta): JSONObject = JSONObject()
    .put("campaign_id", testInAppMeta.campaignId)
    .put("attributes", testInAppMeta.campaignAttributes)
    .put("start_time", testInAppMeta.startTime)
    .put("headers", testInAppMeta.headers)

internal fun payloadOf(campaign: InAppCampaign): CampaignPayload {
    val campaignMeta = campaign.campaignMeta
    // A missing payload object becomes empty JSON, so html and content become "" and widgets
    // becomes an empty array.
    val content = campaign.json.optJSONObject("payload") ?: JSONObject()
    // Any type other than HTML or SELF_HANDLED, NATIVE included, builds a native payload.
    return when (campaignMeta.inAppType) {
        "HTML" -> HtmlCampaignPayload(campaignMeta, content.optString("html"))
        "SELF_HANDLED" -> SelfHandledCampaignPayload(campaignMeta, content.optString("content"))
        else -> NativeCampaignPayload(campaignMeta, content.optJSONArray("widgets") ?: JSONArray())
    }
}

/**
 * Shows the campaign now, or schedules it when it has a delay.
 */
internal fun showOrSchedule(context: Context, sdkInstance: SdkInstance, campaign: InAppCampaign, listener: SelfHandledInAppListener?) {
    val payload = payloadOf(campaign)
    // The delay is in seconds; 0 or a negative value shows at once.
    if (campaign.campaignMeta.displayControl.delay > 0) {
        SdkServiceProvider.getControllerForInstance(sdkInstance).scheduleInApp(context, campaign, payload, listener)
    } else {
        display(sdkInstance, payload, listener)
    }
}

internal fun display(sdkInstance: SdkInstance, payload: CampaignPayload, listener: SelfHandledInAppListener?) {
    if (payload is SelfHandledCampaignPayload) {
        val data = SelfHandledCampaignData(CampaignData(payload.campaignId, payload.campaignName, payload.campaignContext), payload.content)
        // Delivered on the main thread; with a null listener, nothing is delivered.
        postOnMainThread { listener?.onSelfHandledAvailable(data) }
    } else {
        SdkServiceProvider.getControllerForInstance(sdkInstance).getViewHandler().showInApp(payload)
    }
}

/**
 * Keeps input order. Contexts are read once per pass, and orientation is null when there is no
 * current activity, which skips the orientation check.
 */
private fun eligibleCampaigns(sdkInstance: SdkInstance, campaigns: Collection<InAppCampaign>): List<InAppCampaign> {
    val evaluator = ConditionEvaluator(sdkInstance)
    val inAppContext = SdkServiceProvider.getCache(sdkInstance).inAppContext
    val orientation = InAppModuleManager.getActivity()?.let { getCurrentOrientation(it) }
    return campaigns.filter { campaign ->
        val status = evaluator.evaluateCampaign(campaign, inAppContext, orientation)
        sdkInstance.logger.log { "InApp_Jobs eligibleCampaigns() : ${campaign.campaignMeta.campaignId} $status" }
        status == EvaluationStatusCode.SUCCESS
    }
}
