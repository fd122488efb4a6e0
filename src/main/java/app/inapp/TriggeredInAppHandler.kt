/*
 * Connects the in-app module to ModuleManager's campaign evaluation for DataType.IN_APP.
 * onSdkInitialised registers this handler as the evaluation listener and initialises the module
 * once, guarded by a lock and a flag, and onAppOpen retries it if it has not happened yet.
 * onMetaSyncCompleted pushes the cached trigger campaigns to ModuleManager, and
 * showTriggeredInAppIfPossible sends events for evaluation. Results come back through
 * onCampaignEvaluationSuccess, which either logs a failure, parks the campaigns in
 * pendingCampaigns until the controller reports sync completed, or passes them to the controller
 * in cache order. processPendingCampaignsIfAny replays the parked campaigns, and
 * onCampaignEvaluationFailed logs delivery stats for expired secondary paths.
 */
package app.inapp

import android.content.Context
import core.AppStateHelper
import evaluation.ModuleManager
import campaigns.InAppCampaign
import evaluator.CampaignEvaluationListener
import evaluator.CampaignFailureReason
import evaluator.CampaignSyncData
import evaluator.DataType
import core.Event
import core.SdkInstance
import stats.TriggerCondition

internal class TriggeredInAppHandler(private val context: Context, private val sdkInstance: SdkInstance) :
    CampaignEvaluationListener {

    /**
     * Prefix put in front of every log message from this class.
     */
    private val logTag = "InApp_8.1.1_TriggeredInAppHandler"
    /**
     * Keyed by campaign id. If the same id is evaluated again before the map is processed, the
     * later event replaces the earlier one through putAll.
     */
    private val pendingCampaigns = mutableMapOf<String, Event>()

    /**
     * Set to true only after registration and initialisation have both returned. If either throws,
     * or the module is disabled, it stays false so a later onAppOpen tries again.
     */
    private var sdkInitialised = false

    /**
     * Monitor for onSdkInitialised, so two concurrent calls cannot both pass the sdkInitialised
     * check and register the listener twice.
     */
    private val lock = Any()

    fun onMetaSyncCompleted() {
        try {
            sdkInstance.logger.log { "$logTag onMetaSyncCompleted() : " }

            // Campaigns with no trigger are dropped. The expiry time is multiplied by 1000 before
            // it is sent, so for example 120 becomes 120000.
            val syncData = SdkServiceProvider.getCache(sdkInstance)
                .triggerCampaigns
                .mapNotNull { campaign ->
                    campaign.campaignMeta.trigger?.let {
                        CampaignSyncData(
                            campaign.campaignMeta.campaignId,
                            it.toJson(),
                            campaign.campaignMeta.expiryTime.times(1000)
                        )
                    }
                }
            // The list is sent even when it is empty.
            ModuleManager.syncCampaigns(context, sdkInstance, DataType.IN_APP, syncData)
        } catch (e: Throwable) {
            // Any Throwable is only logged, so a failed sync never reaches the caller.
            sdkInstance.logger.log(1, e) { "$logTag onMetaSyncCompleted() : " }
        }
    }

    fun onSdkInitialised() {
        synchronized(lock) {
            try {
                sdkInstance.logger.log { "$logTag onSdkInitialised() : " }
                if (sdkInitialised) {
                    sdkInstance.logger.log { "$logTag onSdkInitialised() : SDK initialisation already processed" }
                    return
                }

                // Returns without setting the flag, so the same check runs again on the next call.
                if (!CampaignPayloadUtils.isModuleEnabled(context, sdkInstance)) {
                    sdkInstance.logger.log { "$logTag onSdkInitialised() : module not enabled" }
                    return
                }
                sdkInstance.logger.log { "$logTag onSdkInitialised() : processing SDK initialisation" }
                // The listener is registered before the module is initialised, and the flag is set
                // only after both calls return.
                ModuleManager.registerListener(sdkInstance, DataType.IN_APP, this)
                ModuleManager.initialiseModule(context, sdkInstance, DataType.IN_APP)
                this.sdkInitialised = true
            } catch (throwable: Throwable) {
                sdkInstance.logger.log(1, throwable) { "$logTag onSdkInitialised() : " }
            }
        }
    }

    /**
     * Checks run in a fixed order: module enabled, then app in foreground, then meta sync
     * completed. Only campaigns that pass all three reach the controller.
     */
    override fun onCampaignEvaluationSuccess(eligibleCampaigns: Map<String, Event>) {
        try {
            sdkInstance.logger.log { "$logTag onCampaignEvaluationSuccess() : $eligibleCampaigns" }
            if (!CampaignPayloadUtils.isModuleEnabled(context, sdkInstance)) {
                sdkInstance.logger.log { "$logTag onCampaignEvaluationSuccess() : Module not enabled, not processing further" }
                return
            }
            // Campaigns evaluated while the app is in the background are not kept as pending. They
            // are logged as failures with the user-not-on-app condition and then discarded.
            if (AppStateHelper.isAppInBackground()) {
                sdkInstance.logger.log { "$logTag onCampaignEvaluationSuccess() : User not on app, logging failure." }
                SdkServiceProvider.getDeliveryLogger(sdkInstance)
                    .logTriggerCampaignFailure(
                        getTriggerCampaigns(eligibleCampaigns.keys),
                        TriggerCondition.TRIGGERED_CONDITION_USER_NOT_ON_APP
                    )
                return
            }
            if (!SdkServiceProvider.getControllerForInstance(sdkInstance).hasSyncCompleted()) {
                sdkInstance.logger.log { "$logTag onCampaignEvaluationSuccess() : InApp meta not synced, adding campaigns to pending list" }
                // Parked until processPendingCampaignsIfAny is called.
                pendingCampaigns.putAll(eligibleCampaigns)
                return
            }

            // mutableMapOf keeps insertion order, so the controller sees campaigns in the order of
            // the cached trigger list, not the order of eligibleCampaigns. For example, eligible
            // ids {b, a} with cache [a, b, c] give a then b. Ids that are not in the cache are
            // dropped here.
            val sortedMap = mutableMapOf<InAppCampaign, Event>()
            for (triggerCampaign in getTriggerCampaignsInSortedOrder(eligibleCampaigns.keys)) {
                eligibleCampaigns[triggerCampaign.campaignMeta.campaignId]?.let {
                    sortedMap[triggerCampaign] = it
                }
            }

            SdkServiceProvider.getControllerForInstance(sdkInstance).showTriggerInAppIfPossible(context, sortedMap)
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$logTag onCampaignEvaluationSuccess() : " }
        }
    }

    override fun onCampaignEvaluationFailed(
        campaignFailureReason: CampaignFailureReason,
        campaignIds: Set<String>
    ) {
        sdkInstance.logger.log { "$logTag onCampaignEvaluationFailed() : $campaignFailureReason, $campaignIds" }
        // The failure handling runs as a task on sdkInstance.taskHandler instead of inline, and
        // the try/catch sits inside the task so exceptions there are logged.
        sdkInstance.taskHandler.submit {
            try {
                when (campaignFailureReason) {
                    // Only this failure reason produces delivery stats. Every other reason is just
                    // logged.
                    CampaignFailureReason.SECONDARY_PATH_TIME_EXPIRED -> {
                        SdkServiceProvider.getDeliveryLogger(sdkInstance)
                            .logTriggerCampaignFailure(
                                getTriggerCampaigns(campaignIds),
                                TriggerCondition.TRIGGERED_CONDITION_SECONDARY_PATH_EXPIRED
                            )
                    }

                    else -> {
                        sdkInstance.logger.log { "$logTag onCampaignEvaluationFailed() : stats logging not required" }
                    }
                }
            } catch (throwable: Throwable) {
                sdkInstance.logger.log(1, throwable) { "$logTag onCampaignEvaluationFailed() : " }
            }
        }
    }

    /**
     * Nothing is shown directly here. The event is only handed to ModuleManager.evaluateEvent, and
     * any Throwable is logged.
     */
    fun showTriggeredInAppIfPossible(event: Event) {
        try {
            sdkInstance.logger.log { "$logTag showTriggeredInAppIfPossible() : $event" }
            ModuleManager.evaluateEvent(
                context,
                sdkInstance,
                DataType.IN_APP,
                event
            )
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$logTag showTriggeredInAppIfPossible() : " }
        }
    }

    fun onAppOpen() {
        // Fallback: processes the SDK initialisation if it has not been processed yet.
        sdkInstance.logger.log { "$logTag onAppOpen() : " }
        // The flag is read outside the lock, but onSdkInitialised checks it again under the lock
        // before doing any work.
        if (!sdkInitialised) {
            sdkInstance.logger.log { "$logTag onAppOpen() : will try to process sdk initialisation" }
            onSdkInitialised()
        }
    }

    fun processPendingCampaignsIfAny() {
        sdkInstance.logger.log { "$logTag processPendingCampaignsIfAny() : " }

        // eligible campaigns received before the in-app meta was synced wait in the pending list
        try {
            if (pendingCampaigns.isNotEmpty()) {
                sdkInstance.logger.log { "$logTag processPendingCampaignsIfAny() : will process all pending campaign" }
                // onCampaignEvaluationSuccess catches its own Throwables, so the clear below still
                // runs after a failure inside it, and each parked batch is handed over once.
                onCampaignEvaluationSuccess(pendingCampaigns)
                pendingCampaigns.clear()
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$logTag processPendingCampaignsIfAny() : " }
        }
    }

    fun deleteData() {
        try {
            sdkInstance.logger.log { "$logTag deleteData() : " }
            // Delegates the whole deletion to ModuleManager for DataType.IN_APP.
            ModuleManager.deleteData(context, sdkInstance, DataType.IN_APP)
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$logTag deleteData() : " }
        }
    }

    /**
     * The result follows the order of the cached trigger list. Ids that are missing from the cache
     * are skipped, with no fallback to storage.
     */
    private fun getTriggerCampaignsInSortedOrder(campaignIdSet: Set<String>): List<InAppCampaign> {

        sdkInstance.logger.log { "$logTag getTriggerCampaignsInSortedOrder() : $campaignIdSet" }

        val campaigns = mutableListOf<InAppCampaign>()

        campaigns.addAll(
            SdkServiceProvider.getCache(sdkInstance)
                .triggerCampaigns
                .filter { campaignIdSet.contains(it.campaignMeta.campaignId) }
        )

        return campaigns
    }

    /**
     * For each id, looks in the cache first and then in the repository. Ids found in neither place
     * are skipped, and the output follows the iteration order of the given set.
     */
    private fun getTriggerCampaigns(campaignIdSet: Set<String>): List<InAppCampaign> {
        sdkInstance.logger.log { "$logTag getTriggerCampaigns() : $campaignIdSet" }
        val triggerCampaignList = mutableListOf<InAppCampaign>()
        for (campaignId in campaignIdSet) {
            var fetchedCampaign =
                SdkServiceProvider.getCache(sdkInstance)
                    .triggerCampaigns.firstOrNull { it.campaignMeta.campaignId == campaignId }

            if (fetchedCampaign != null) {
                sdkInstance.logger.log { "$logTag getTriggerCampaigns() : $campaignId fetched from cache" }
            }

            if (fetchedCampaign == null) {
                sdkInstance.logger.log { "$logTag getTriggerCampaigns() : $campaignId not available in cache, trying to fetch from storage" }
                // The repository is read only for ids missing from the cache, with one lookup per
                // id.
                SdkServiceProvider.getRepository(context, sdkInstance)
                    .getCampaignById(campaignId)
                    ?.let {
                        sdkInstance.logger.log { "$logTag getTriggerCampaigns() : $campaignId fetched from storage" }
                        // Campaigns read from storage are used as they are. They are not added
                        // back to the cache.
                        fetchedCampaign = it
                    }
            }

            if (fetchedCampaign == null) {
                sdkInstance.logger.log { "$logTag getTriggerCampaigns() : $campaignId not found" }
            }

            fetchedCampaign?.let { campaign ->
                sdkInstance.logger.log { "$logTag getTriggerCampaigns() : adding $campaignId to list" }
                triggerCampaignList.add(campaign)
            }
        }
        return triggerCampaignList
    }
}
