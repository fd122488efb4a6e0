/*
 * Coordinates in-app campaigns for one SDK instance. Show, nudge and self-handled requests are
 * checked against initialisation, module enablement and a completed meta sync, and accepted
 * requests go to the instance's task handler as jobs. A call that arrives before syncMeta succeeds
 * sets a pending flag, and may also queue a nudge position or a weak listener in the cache;
 * onSyncSuccess replays these. The syncCompleted field is shared state: logout, reset and a new
 * test session clear it, and syncMeta passes it to the sync-required check. A test session is kept
 * in the repository and the cache and expires an hour after it starts; while it is active, a
 * single-thread executor submits the sync-data job every 20 seconds.
 */
package app.inapp

import android.app.Activity
import android.content.Context
import android.os.Bundle

import campaigns.InAppCampaign

import configmeta.HtmlConfigMeta
import configmeta.InAppConfigMeta
import configmeta.NudgeConfigMeta

import core.Event
import core.SdkInstance

import exceptions.NetworkRequestDisabledException
import exceptions.NetworkRequestFailedException

import inappdata.CampaignData
import inappdata.InAppData
import inappdata.LifecycleData
import inappdata.SelfHandledCampaignData

import initialisation.InitStateProvider

import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import listeners.SelfHandledInAppListener

import logger.Logger

import manager.InAppManager

import models.CampaignState
import models.EvaluationStatusCode
import models.LifecycleType
import models.SessionTerminationMeta
import models.SessionTerminationReason

import org.json.JSONObject

import payloads.CampaignPayload
import payloads.HtmlCampaignPayload
import payloads.NativeCampaignPayload

import positions.InAppPosition

import repository.VisibleCampaigns

import testdata.TestInAppCampaignData
import testdata.TestInAppEvent
import testdata.TestInAppMeta

import testinapp.TestInAppEventHelper

import utils.accountMeta
import utils.appContext
import utils.currentMillis
import utils.currentSeconds
import utils.deviceType
import utils.hasPushPermission
import utils.postOnMainThread

/**
 * Holds the in-app state of one SdkInstance and reaches its cache, repository and task handler
 * through SdkServiceProvider. clearData and syncAndResetData take their own SdkInstance parameter,
 * which shadows the field inside those two methods.
 */
internal class InAppController(private val sdkInstance: SdkInstance) {
    private val tag = "InApp_8.1.1_InAppController"
    private val viewHandler = ViewHandler(sdkInstance)

    private val dataHelper = DataHelper()

    /**
     * True once syncMeta has fetched meta and reached onSyncSuccess. It is set false again by
     * onLogout, syncAndResetData and startNewSession. While it is false, showInAppIfPossible,
     * showNudgeIfPossible and getSelfHandledInApp defer their work instead of submitting jobs.
     */
    private var syncCompleted = false
    /**
     * Used only by cancelScheduledCampaigns, so two cancel-and-clear passes over the scheduled map
     * run one after the other.
     */
    private val lock = Any()
    /**
     * Set to true by onSessionExpired, and to any value by outside callers through
     * updateSessionTerminationInProgressState. It is read through isSessionTerminationInProgress.
     * No method of this class sets it back to false on its own.
     */
    private var sessionTerminating = false
    /**
     * Meta of a test session waiting to start once the current one ends.
     * terminateAndStartNewSessionIfRequired sets it, onSessionTerminated reads it, and
     * startNewSession nulls it at its end.
     */
    private var testSessionMeta: TestInAppMeta? = null

    /**
     * Each flag records that its request came in while sync was pending. onSyncSuccess resets each
     * set flag and replays the matching call.
     */
    private var pendingShowInApp = false
    private var pendingSelfHandledInApp = false
    private var pendingNudge = false

    /**
     * This function is called on successful Sync.
     * Processes the showInApp, getSelfHandledInApp and nudge calls queued while the sync was pending.
     */
    private fun onSyncSuccess(context: Context) {
        sdkInstance.logger.log { "$tag onSyncSuccess() : " }
        // Set before the replays below, so the replayed calls see sync as done and submit jobs
        // instead of deferring again.
        syncCompleted = true

        if (pendingShowInApp) {
            sdkInstance.logger.log { "$tag onSyncSuccess() : Processing pending showInApp()" }
            pendingShowInApp = false
            // Only one showInApp is replayed, however many calls were deferred, because the flag
            // keeps no count.
            InAppManager.getInstance().showInApp(context, sdkInstance.instanceMeta.instanceId)
        }

        if (pendingSelfHandledInApp) {
            sdkInstance.logger.log { "$tag onSyncSuccess() : Processing pending getSelfHandledInApp()" }
            pendingSelfHandledInApp = false
            // The listener is held through a weak reference. If it has been collected, nothing is
            // replayed, and the reference is cleared only when a listener was still there.
            SdkServiceProvider.getCache(sdkInstance).pendingSelfHandledListener.get()?.let {
                getSelfHandledInApp(context, it)
                SdkServiceProvider.getCache(sdkInstance).pendingSelfHandledListener.clear()
            }
        }

        if (pendingNudge) {
            pendingNudge = false
            // Handles the first queued nudge position. Since syncCompleted is now true,
            // showNudgeIfPossible submits a job for it at once.
            processPendingNudgeCalls(context)
        }

        // Runs after all replays. Helper data is processed, the sync observer is given this
        // instance, and the campaign handler processes any campaigns it holds pending.
        dataHelper.process(sdkInstance)

        SdkServiceProvider.getSyncObserver(sdkInstance).dispatchSdkInstance(sdkInstance)
        SdkServiceProvider.getCampaignHandler(context, sdkInstance).processPendingCampaignsIfAny()
    }

    /**
     * Removes the visible in-apps of this instance whose campaign contexts no longer match the current
     * in-app context.
     */
    private fun removeContextBasedInAppsIfRequired() {
        try {
            sdkInstance.logger.log { "$tag removeContextBasedInAppsIfRequired() : " }
            // The activity supplies only its application context. With no current activity nothing
            // is checked or removed.
            val applicationContext =
                InAppModuleManager.getActivity()?.applicationContext ?: run {
                    sdkInstance.logger.log {
                        "$tag removeContextBasedInAppsIfRequired() : activity instance can't be null "
                    }
                    return
                }

            // Keyed by campaign id, so a campaign that is both the current in-app and a nudge is
            // checked once, and the nudge entry, written later, wins.
            val visibleInApps = mutableMapOf<String, InAppConfigMeta>()

            val currentInApp = VisibleCampaigns.currentInApp
            // VisibleCampaigns holds entries with any instance id. Only entries whose instanceId
            // equals this instance's are collected here.
            if (currentInApp != null && currentInApp.instanceId == sdkInstance.instanceMeta.instanceId) {
                visibleInApps[currentInApp.campaignId] = currentInApp
            }

            for (inApp in VisibleCampaigns.visibleNudges) {
                if (inApp.instanceId == sdkInstance.instanceMeta.instanceId) {
                    visibleInApps[inApp.campaignId] = inApp
                }
            }

            sdkInstance.logger.log { "$tag removeContextBasedInAppsIfRequired() : visible campaigns $visibleInApps" }

            val repository = SdkServiceProvider.getRepository(applicationContext, sdkInstance)

            val loadedCampaigns = mutableListOf<InAppCampaign>()
            // A visible campaign that the repository cannot find by id drops out here, so this
            // method never removes it.
            visibleInApps.forEach { (campaignId, _) ->
                repository.getCampaignById(campaignId)?.let { campaign -> loadedCampaigns.add(campaign) }
            }

            // Campaigns whose context list is null or empty are not bound to a context, so they
            // stay visible whatever the current in-app context is.
            val filteredCampaigns =
                loadedCampaigns.filter { inAppCampaign ->
                    val supportedContextList = inAppCampaign.campaignMeta.displayControl.rules.contexts
                    !supportedContextList.isNullOrEmpty()
                }

            for (campaign in filteredCampaigns) {
                sdkInstance.logger.log {
                    "$tag removeContextBasedInAppsIfRequired() : will validate context for  ${campaign.campaignMeta.campaignId}"
                }
                // Compares the campaign's contexts with the in-app context that updateInAppContext
                // last stored in the cache.
                val areContextsAvailable =
                    canShowInAppForContexts(
                        sdkInstance,
                        SdkServiceProvider.getCache(sdkInstance).inAppContext,
                        campaign.campaignMeta.displayControl.rules.contexts,
                    )

                if (!areContextsAvailable) {
                    val visibleInApp = visibleInApps[campaign.campaignMeta.campaignId] ?: continue
                    // Removal is posted to the main thread. onInAppRemoved runs with reason
                    // context_change only when removeInApp returns true.
                    postOnMainThread {
                        sdkInstance.logger.log { "$tag removeContextBasedInAppsIfRequired() : removing ${visibleInApp.campaignId}" }
                        if (viewHandler.removeInApp(applicationContext, visibleInApp)) {
                            onInAppRemoved(applicationContext, sdkInstance, visibleInApp, "context_change")
                        }
                    }
                }
            }
        } catch (exception: Throwable) {
            sdkInstance.logger.logException(1, exception) { "$tag removeContextBasedInAppsIfRequired() : " }
        }
    }

    private fun schedulePeriodicFlushIfRequired(context: Context) {
        try {
            sdkInstance.logger.log { "$tag schedulePeriodicFlushIfRequired() : " }

            // Each run submits the sync-data job. Errors are caught inside the runnable, because
            // an exception escaping a fixed-delay task stops every later run of that task.
            val syncData =
                Runnable {
                    try {
                        Logger.print {
                            "$tag schedulePeriodicFlushIfRequired() : Will sync data."
                        }
                        dispatchStartSession(context)
                    } catch (exception: Throwable) {
                        Logger.printException(1, exception) {
                            "$tag schedulePeriodicFlushIfRequired() : "
                        }
                    }
                }

            Logger.print {
                "$tag schedulePeriodicFlushIfRequired() : Scheduling sync, time: ${20}"
            }

            // A new single-thread pool is created only when none exists or the old one was shut
            // down, for example by shutDownPeriodicFlush. Otherwise the existing pool is reused.
            if (flushExecutor == null || flushExecutor!!.isShutdown) {
                flushExecutor = Executors.newScheduledThreadPool(1)
            }

            // The first run comes 20 seconds after scheduling, and each later run 20 seconds after
            // the previous one ends. This continues until the executor is shut down.
            flushExecutor?.scheduleWithFixedDelay(
                syncData,
                20L,
                20L,
                TimeUnit.SECONDS,
            )
        } catch (e: Throwable) {
            Logger.printException(1, e) { "$tag schedulePeriodicFlushIfRequired() : " }
        }
    }

    private fun dispatchStartSession(context: Context) {
        // Submits the sync-data job to the instance's task handler. It is used by each periodic
        // flush run.
        sdkInstance.taskHandler.submit(getSyncDataJob(context, sdkInstance))
    }

    /**
     * Executor for the periodic test-session flush. It is null until the first schedule, and
     * onLogout, syncAndResetData and shutDownPeriodicFlush shut it down.
     */
    private var flushExecutor: ScheduledExecutorService? = null

    // <editor-fold desc="TestInApp Session Methods">
    private fun startNewSession(
        context: Context,
        testInAppSessionMeta: TestInAppMeta,
    ) {
        try {
            sdkInstance.logger.log {
                "$tag startNewSession(): Starting New TestInApp Session $testInAppSessionMeta"
            }

            // startTime is reset to now, so the one-hour expiry in isTestSessionExpired counts
            // from this start. The cache and a later load from storage see the same start time.
            val newSessionMeta =
                testInAppSessionMeta.copy(
                    startTime = currentMillis(),
                )

            // The meta is stored as JSON in the repository, where handleTestInAppSession later
            // looks for it. The cache then gets the same copy.
            val repository = SdkServiceProvider.getRepository(context, sdkInstance)

            repository.storeTestInAppMeta(testInAppMetaToJson(newSessionMeta).toString())

            SdkServiceProvider.getCache(sdkInstance).updateTestInAppMeta(newSessionMeta)

            TestInAppEventHelper.addEvent(sdkInstance, TestInAppEvent("TEST_INAPP_SESSION_STARTED"))

            TestInAppEventHelper.addEvent(sdkInstance, TestInAppEvent("TEST_INAPP_NOTIFICATION_CLICKED"))

            // The periodic flush starts before the meta sync, so sync-data jobs keep being
            // submitted for the session whether or not this sync succeeds.
            schedulePeriodicFlushIfRequired(context)

            // Cleared before syncMeta, so the sync-required check receives false. Show calls made
            // in the meantime are deferred until this sync succeeds.
            syncCompleted = false

            syncMeta(context)

            SdkServiceProvider.getSyncObserver(sdkInstance).dispatchSdkInstance(sdkInstance)

            // Clearing the waiting meta stops a later onSessionTerminated from starting this same
            // session again.
            testSessionMeta = null

            sdkInstance.logger.log {
                "$tag startNewSession() : Test InApp Session Started for : ${newSessionMeta.campaignId}"
            }
        } catch (exception: Throwable) {
            sdkInstance.logger.logException(1, exception) { "startNewSession() : " }
        }
    }

    private fun terminateAndStartNewSessionIfRequired(
        context: Context,
        testInAppMetaData: TestInAppMeta,
    ) {
        sdkInstance.logger.log {
            "$tag terminateAndStartNewSessionIfRequired(): Terminating Existing Session and Starting New TestInApp Session : $testInAppMetaData"
        }

        // The local testSessionMeta read from the repository shadows the field. That is why the
        // field is written below as this.testSessionMeta.
        val testSessionMeta = SdkServiceProvider.getRepository(context, sdkInstance).getTestInAppMeta()

        // With no stored session there is nothing to terminate, so the new session starts at once.
        if (testSessionMeta == null) {
            sdkInstance.logger.log {
                "$tag terminateAndStartNewSessionIfRequired() : No Session Exists"
            }
            startNewSession(context, testInAppMetaData)
        } else {
            // The new meta waits in the field. The terminate job is only submitted here, and
            // onSessionTerminated starts the waiting session when it is called after termination.
            this.testSessionMeta = testInAppMetaData

            sdkInstance.logger.log {
                "$tag terminateAndStartNewSessionIfRequired() : Terminating Existing Session and Starting new session"
            }

            sdkInstance.taskHandler.submit(
                getTerminateTestInAppSessionJob(
                    context,
                    sdkInstance,
                    SessionTerminationMeta(SessionTerminationReason.NEW_SESSION_STARTED, testSessionMeta),
                ),
            )
        }
    }

    private fun onSessionExpired(context: Context) {
        sdkInstance.logger.log {
            "$tag onSessionExpired(): Test InApp Session Expired, terminating the session"
        }

        // Marked as in progress before the repository read. The flag therefore stays true even
        // when no stored session is found and the method returns.
        updateSessionTerminationInProgressState(true)

        val testSessionMeta = SdkServiceProvider.getRepository(context, sdkInstance).getTestInAppMeta() ?: return

        sdkInstance.logger.log {
            "$tag onSessionExpired() : Terminating Test InApp Session "
        }
        // Termination with reason SESSION_TIMEOUT is submitted to the task handler, not run here.
        // The log that follows marks only the submission.
        sdkInstance.taskHandler.submit(
            getTerminateTestInAppSessionJob(
                context,
                sdkInstance,
                SessionTerminationMeta(
                    SessionTerminationReason.SESSION_TIMEOUT,
                    testSessionMeta,
                ),
            ),
        )

        sdkInstance.logger.log {
            "$tag onSessionExpired() : Test InApp Session Termination Task Executed "
        }
    }
    // </editor-fold>

    fun onSessionTerminated(
        context: Context,
        sessionTerminationMeta: SessionTerminationMeta,
    ) {
        sdkInstance.logger.log {
            "$tag onSessionTerminated(): TestInAppSession terminated: $sessionTerminationMeta"
        }

        // Starts a session only if one was queued by terminateAndStartNewSessionIfRequired. With
        // nothing queued, the call just logs.
        testSessionMeta?.let { startNewSession(context, it) }
    }

    fun processPendingNudgeCalls(context: Context) {
        try {
            sdkInstance.logger.log(3) { "$tag processPendingNudgeCalls() : " }
            val cache = SdkServiceProvider.getCache(sdkInstance)
            if (cache.pendingNudgeCalls
                    .isEmpty()
            ) {
                return
            }
            // Handles one call per invocation: the first queued position is read and then removed
            // by value.
            val queuedPosition = cache.pendingNudgeCalls[0]
            cache.pendingNudgeCalls.remove(queuedPosition)
            sdkInstance.logger.log(3) { "$tag processPendingNudgeCalls() :  will process for position: $queuedPosition" }
            showNudgeIfPossible(context, queuedPosition)
        } catch (exception: Throwable) {
            sdkInstance.logger.logException(1, exception) { "$tag processPendingNudgeCalls() : " }
        }
    }

    /**
     * Schedules context based In-App campaign removal.
     */
    fun scheduleContextBasedInAppRemoval() {
        // Moves the removal off the calling thread onto the task handler. The view removal itself
        // is posted back to the main thread.
        sdkInstance.taskHandler.submitRunnable { removeContextBasedInAppsIfRequired() }
    }

    /**
     * This function will schedule the campaign for delayed display
     *
     * @param context instance of Context
     * @param campaign the in-app campaign that is promised for further processing
     * @param payload payload for the campaign from server
     */
    fun scheduleInApp(
        context: Context,
        campaign: InAppCampaign,
        payload: CampaignPayload,
        listener: SelfHandledInAppListener?,
    ) {
        try {
            sdkInstance.logger.log { "$tag scheduleInApp(): Try to schedule an in-app campaign for campaignId: ${payload.campaignId} after delay: ${campaign.campaignMeta.displayControl.delay}" }

            // Waits for the campaign's display-control delay. When the delay elapses, the
            // show-delayed job is submitted to the task handler instead of running on the
            // scheduler thread.
            val scheduledFuture =
                DelayedTaskScheduler.schedule(campaign.campaignMeta.displayControl.delay) {
                    sdkInstance.taskHandler.submit(
                        getShowDelayedInAppJob(context, sdkInstance, campaign, payload, listener),
                    )
                }
            sdkInstance.logger.log {
                "$tag scheduleInApp(): Add campaignId: ${payload.campaignId} to scheduled in-app cache"
            }
            // Kept by campaign id together with its future, so cancelScheduledCampaign can find
            // and cancel it. Scheduling the same id again replaces the entry in the map.
            SdkServiceProvider.getCache(sdkInstance).scheduledCampaigns[payload.campaignId] =
                ScheduledCampaign(payload, scheduledFuture)
        } catch (exception: Throwable) {
            sdkInstance.logger.logException(1, exception) { "$tag scheduleInApp(): Unable to schedule an in-app campaign for campaignId: ${payload.campaignId}" }
        }
    }

    private fun cancelScheduledCampaign(campaignId: String) {
        try {
            val scheduledCampaign =
                SdkServiceProvider.getCache(sdkInstance)
                    .scheduledCampaigns[campaignId] ?: return
            sdkInstance.logger.log { "$tag cancelScheduledCampaign(): Will try to cancel delayed in-app task for campaignId: ${scheduledCampaign.payload.campaignId}" }
            // cancel(true) may interrupt the task if it is running. isCancelled is true only when
            // the cancel took effect, so a task that had already finished is not logged as
            // cancelled before its delay.
            scheduledCampaign.scheduledFuture.cancel(true)
            if (scheduledCampaign.scheduledFuture.isCancelled) {
                SdkServiceProvider.getDeliveryLogger(sdkInstance).updateStatus(scheduledCampaign.payload, EvaluationStatusCode.CANCELLED_BEFORE_DELAY)
                sdkInstance.logger.log { "$tag cancelScheduledCampaign(): Successfully cancelled delayed in-app task for campaignId: ${scheduledCampaign.payload.campaignId}" }
            }
        } catch (exception: Throwable) {
            sdkInstance.logger.logException(1, exception) {
                "$tag cancelScheduledCampaign(): "
            }
        }
    }

    /**
     * Cancels each entry under lock. The map is cleared in finally, so it ends empty even if
     * iteration throws. cancelScheduledCampaign itself never removes entries.
     */
    private fun cancelScheduledCampaigns() =
        synchronized(lock) {
            try {
                sdkInstance.logger.log { "$tag cancelScheduledCampaigns(): will try to cancel the scheduled in-app campaigns" }
                SdkServiceProvider.getCache(sdkInstance).scheduledCampaigns.forEach { (campaignId, _) ->
                    cancelScheduledCampaign(campaignId)
                }
            } catch (exception: Throwable) {
                sdkInstance.logger.logException(1, exception) {
                    "$tag cancelScheduledCampaigns():"
                }
            } finally {
                SdkServiceProvider.getCache(sdkInstance).scheduledCampaigns.clear()
            }
        }

    /**
     * This function will notify the lifecycle change of the inapp -- shown, dismissed
     *
     * @param inAppConfigMeta meta of the in-app campaign
     * @param lifecycleType lifecycle event of the in-app
     */
    fun notifyLifecycleChange(
        inAppConfigMeta: InAppConfigMeta,
        lifecycleType: LifecycleType,
    ) {
        sdkInstance.logger.log { "$tag notifyLifecycleChange() : Will try to notify listeners, campaignId: ${inAppConfigMeta.campaignId}, lifecycle event: $lifecycleType" }
        // Listeners receive the current activity, so with none nothing is notified and the
        // lifecycle change is dropped.
        val activity =
            InAppModuleManager.getActivity() ?: run {
                sdkInstance.logger.log(1) { "$tag notifyLifecycleChange() : Cannot notify listeners, activity instance is null" }
                return
            }
        val inAppData =
            InAppData(
                CampaignData(inAppConfigMeta.campaignId, inAppConfigMeta.campaignName, inAppConfigMeta.campaignContext),
                accountMeta(sdkInstance),
            )
        val lifecycleData = LifecycleData(activity, inAppData)
        sdkInstance.logger.log { "$tag notifyLifecycleChange() : Notifying Listener with data: $lifecycleData" }
        // Each listener gets its own main-thread post. Only DISMISS and SHOWN reach listeners;
        // other lifecycle types are ignored.
        for (listener in SdkServiceProvider.getCache(sdkInstance).lifecycleListeners) {
            postOnMainThread {
                when (lifecycleType) {
                    LifecycleType.DISMISS -> listener.onDismiss(lifecycleData)
                    LifecycleType.SHOWN -> listener.onShown(lifecycleData)
                    else -> {}
                }
            }
        }
    }

    fun onLogout(context: Context) {
        sdkInstance.logger.log { "$tag onLogout() : " }
        // Sync state is cleared first, so show calls made during logout are deferred. Delivery
        // stats are written to storage before the repository and the campaign handler delete their
        // data.
        syncCompleted = false
        cancelScheduledCampaigns()
        shutDownPeriodicFlush()
        SdkServiceProvider.getDeliveryLogger(sdkInstance).writeStatsToStorage(context)
        SdkServiceProvider.getRepository(context, sdkInstance).onLogout(context)
        SdkServiceProvider.getCampaignHandler(context, sdkInstance).deleteData()
    }

    fun onLogoutComplete(context: Context) {
        sdkInstance.logger.log { "$tag onLogoutComplete() : " }
        // Runs syncMeta after logout. Because onLogout left syncCompleted false, the sync-required
        // check receives false.
        syncMeta(context)
    }

    fun onAppBackground(context: Context) {
        try {
            sdkInstance.logger.log { "$tag onAppBackground() : " }
            // Delayed campaigns are cancelled and the cache's show state is set to false and
            // reset. The executor given through setScheduledExecutor is then shut down.
            cancelScheduledCampaigns()
            val cache = SdkServiceProvider.getCache(sdkInstance)
            cache.updateShowInAppState(false)
            cache.reset()
            scheduledExecutor?.shutdown()
            // The sync-data job is submitted before the background job, so it reaches the task
            // handler first.
            sdkInstance.taskHandler.submit(getSyncDataJob(context, sdkInstance))
            sdkInstance.taskHandler.submit(getAppBackgroundJob(context, sdkInstance))
        } catch (exception: Throwable) {
            sdkInstance.logger.logException(1, exception) { "$tag onAppBackground() : " }
        }
    }

    fun onAppOpen(context: Context) {
        sdkInstance.logger.log { "$tag onAppOpen() : " }
        // Work for app open runs entirely in the submitted job.
        sdkInstance.taskHandler.submit(getAppOpenJob(context, sdkInstance))
    }

    /**
     * Call when InApp gets displayed on the UI.
     *
     * @param activity can be SDK provided.
     * @param payload on which in-app be displayed.
     */
    fun onInAppShown(
        activity: Activity,
        payload: CampaignPayload,
    ) {
        sdkInstance.logger.log { "$tag onInAppShown() : ${payload.campaignId}" }
        val applicationContext = activity.applicationContext
        // Display state, shown state, the test event and the SHOWN campaign-state job are all
        // handled before listeners are notified.
        DisplayStateHandler.getInstance().onInAppShown(payload, sdkInstance)
        updateShownState(applicationContext, sdkInstance, CampaignData(payload.campaignId, payload.campaignName, payload.campaignContext))
        TestInAppEventHelper.onCampaignShown(sdkInstance, payload.campaignId)
        sdkInstance.taskHandler.execute(getCampaignStateUpdateJob(applicationContext, sdkInstance, CampaignState.SHOWN, payload.campaignId))
        // Builds the meta that listeners receive. NON_INTRUSIVE native templates become
        // NudgeConfigMeta with their position, other native templates become InAppConfigMeta, and
        // HTML payloads become HtmlConfigMeta.
        val campaignMeta =
            when (payload) {
                is NativeCampaignPayload -> {
                    when (payload.templateType) {
                        "NON_INTRUSIVE" ->
                            NudgeConfigMeta(
                                sdkInstance.instanceMeta.instanceId,
                                payload.campaignId,
                                getContainerId(payload),
                                payload.dismissInterval,
                                payload.position,
                                payload.inAppType,
                                payload.templateType,
                                payload.campaignName,
                                payload.campaignContext,
                                payload.supportedOrientations,
                            )

                        else ->
                            InAppConfigMeta(
                                sdkInstance.instanceMeta.instanceId,
                                payload.campaignId,
                                getContainerId(payload),
                                payload.dismissInterval,
                                payload.inAppType,
                                payload.templateType,
                                payload.campaignName,
                                payload.campaignContext,
                                payload.supportedOrientations,
                            )
                    }
                }

                is HtmlCampaignPayload -> {
                    HtmlConfigMeta(
                        sdkInstance.instanceMeta.instanceId,
                        payload,
                    )
                }

                else -> {
                    // Not caught in this method. Any other payload type reaches the caller after
                    // the state updates above have already run.
                    throw ClassCastException("Can't convert provided CampaignPayload to InAppConfigMeta")
                }
            }
        notifyLifecycleChange(
            campaignMeta,
            LifecycleType.SHOWN,
        )
    }

    /**
     * Stores an executor supplied from outside. This class only shuts it down, in onAppBackground.
     */
    fun setScheduledExecutor(executor: ScheduledExecutorService?) {
        this.scheduledExecutor = executor
    }

    fun getScheduledExecutor() = scheduledExecutor

    /**
     * Fetches/display the In-App for the app push.
     *
     * @param context instance of the application.
     * @param pushPayload payload of the push notification.
     */
    fun showInAppFromPush(
        context: Context,
        pushPayload: Bundle,
    ) {
        try {
            sdkInstance.logger.log { "$tag showInAppFromPush() : " }
            // A new PushInAppHandler is created for each call. Any error is logged, not rethrown.
            PushInAppHandler(sdkInstance).showInApp(context, pushPayload)
        } catch (exception: Throwable) {
            sdkInstance.logger.logException(1, exception) { "$tag showInAppFromPush() : " }
        }
    }

    /**
     * Shows an in-app on the current screen if possible.
     *
     * @param context instance of the application.
     */
    fun showInAppIfPossible(context: Context) {
        try {
            val applicationContext = appContext(context)
            sdkInstance.logger.log { "$tag showInAppIfPossible() : " }
            // Before initialisation, the call is resubmitted to the task handler with the
            // application context and this call ends. The resubmitted call repeats this for as
            // long as initialisation is pending.
            if (!InitStateProvider.getInitState(sdkInstance).isInitialised) {
                sdkInstance.logger.log(3) { "$tag showInAppIfPossible() : Sdk Instance is not initialised. Cannot process showInApp()." }
                sdkInstance.taskHandler.submitRunnable {
                    showInAppIfPossible(
                        applicationContext,
                    )
                }
                return
            }

            val activity =
                InAppModuleManager.getActivity() ?: run {
                    sdkInstance.logger.log(1) { "$tag showInAppIfPossible() : Cannot show in-app, activity is null" }
                    return
                }

            val conditionEvaluator = ConditionEvaluator(sdkInstance)

            val cache = SdkServiceProvider.getCache(sdkInstance)
            // canShowInAppInOrientation compares the stored lastScreenData with the current screen
            // name and orientation. A false result ends the call before lastScreenData is updated,
            // so the stored data is kept.
            val canShowInAppNow =
                conditionEvaluator.canShowInAppInOrientation(
                    cache.lastScreenData,
                    InAppModuleManager.getCurrentScreenName(),
                    getCurrentOrientation(activity),
                )

            if (!canShowInAppNow) {
                sdkInstance.logger.log { "$tag showInAppIfPossible() :  showInApp() cannot processed, will be processed only when the current orientation is same as the orientation when the in-app show method was called for the first time on the current screen." }
                return
            }

            // The test event for the show call is added only after the orientation check passes.
            TestInAppEventHelper.onShowInAppCalled(sdkInstance)

            // Recorded only after the orientation check passes. Later calls on this screen are
            // checked against this screen name and orientation.
            cache.updateLastScreenData(
                ScreenData(
                    InAppModuleManager.getCurrentScreenName(),
                    getCurrentOrientation(activity),
                ),
            )

            // Only one in-app is shown at a time. If any in-app is visible, the call ends.
            val isInappShowing = InAppModuleManager.isInAppVisible()
            if (isInappShowing) {
                sdkInstance.logger.log { "$tag showInAppIfPossible() : Another in-app visible, cannot show campaign" }
                return
            }

            // With the module disabled, the call ends without logging.
            val isModuleEnabled =
                SdkServiceProvider.getRepository(applicationContext, sdkInstance)
                    .isModuleEnabled()

            if (isModuleEnabled) {
                // Before sync only the flag is set, so repeated calls collapse into a single
                // replay in onSyncSuccess.
                if (!syncCompleted) {
                    sdkInstance.logger.log { "$tag showInAppIfPossible() : InApp sync pending." }
                    pendingShowInApp = true
                    return
                } else {
                    sdkInstance.taskHandler.submit(getShowInAppJob(applicationContext, sdkInstance))
                }
            }
        } catch (exception: Throwable) {
            sdkInstance.logger.logException(1, exception) { "$tag showInAppIfPossible() : " }
        }
    }

    /**
     * Call this function to trigger an InApp for a given position
     *
     * @param context instance of the application.
     * @param inAppPosition position at which the in-app is shown.
     */
    fun showNudgeIfPossible(
        context: Context,
        inAppPosition: InAppPosition,
    ) {
        try {
            sdkInstance.logger.log { "$tag showNudgeIfPossible() : Position: $inAppPosition" }
            val applicationContext = context.applicationContext
            // Same retry as showInAppIfPossible: before initialisation the call is resubmitted
            // with the same position.
            if (!InitStateProvider.getInitState(sdkInstance).isInitialised) {
                sdkInstance.logger.log(3) { "$tag showNudgeIfPossible() : Sdk Instance is not initialised. Cannot process showNudge()." }
                sdkInstance.taskHandler.submitRunnable { showNudgeIfPossible(applicationContext, inAppPosition) }
                return
            }

            // The test event is added before the module check, so it is recorded even when the
            // module is disabled.
            TestInAppEventHelper.onShowNudgeCalled(sdkInstance, inAppPosition)

            val isModuleEnabled =
                SdkServiceProvider.getRepository(applicationContext, sdkInstance)
                    .isModuleEnabled()

            if (isModuleEnabled) {
                // Unlike showInApp, each deferred position is queued in the cache. The flag makes
                // onSyncSuccess call processPendingNudgeCalls.
                if (!syncCompleted) {
                    sdkInstance.logger.log { "$tag showNudgeIfPossible() : InApp sync pending. Queueing the call, will be processed after sync is successful." }
                    pendingNudge = true
                    SdkServiceProvider.getCache(sdkInstance).addToPendingNudgeCalls(inAppPosition)
                    return
                }
                sdkInstance.logger.log { "$tag showNudgeIfPossible() : will schedule a show nudge request." }
                sdkInstance.taskHandler.submit(getShowNudgeJob(applicationContext, sdkInstance, inAppPosition))
            }
        } catch (exception: Throwable) {
            sdkInstance.logger.logException(1, exception) { "$tag showNudgeIfPossible() : " }
        }
    }

    /**
     * Call this function to trigger an InApp for a given set of Triggers
     *
     * @param context instance of the application.
     * @param eligibleTriggeredCampaigns triggered campaigns with the event that triggered them.
     */
    fun showTriggerInAppIfPossible(
        context: Context,
        eligibleTriggeredCampaigns: Map<InAppCampaign, Event>,
    ) {
        try {
            sdkInstance.logger.log {
                "$tag showTriggerInAppIfPossible() : $eligibleTriggeredCampaigns"
            }
            // The self-handled listener is read from the cache when the job is submitted and
            // passed into it, together with the application context.
            sdkInstance.taskHandler.submit(
                getShowTriggerInAppJob(
                    appContext(context),
                    sdkInstance,
                    eligibleTriggeredCampaigns,
                    SdkServiceProvider.getCache(sdkInstance).selfHandledListener,
                ),
            )
        } catch (exception: Throwable) {
            sdkInstance.logger.logException(1, exception) { "$tag showTriggerInAppIfPossible() : " }
        }
    }

    /**
     *
     * Marks a self-handled in-app as shown.
     *
     * @param context The Android Context
     * @param data inApp data
     */
    fun selfHandledShown(
        context: Context,
        data: SelfHandledCampaignData,
    ) {
        try {
            sdkInstance.logger.log { "$tag selfHandledShown() : Campaign: ${data.campaignData.campaignId}" }

            // The shown state is updated on the calling thread. The SHOWN campaign-state update
            // runs later as a job.
            updateShownState(
                context,
                sdkInstance,
                data.campaignData,
            )
            sdkInstance.taskHandler.submit(
                getCampaignStateUpdateJob(context, sdkInstance, CampaignState.SHOWN, data.campaignData.campaignId),
            )
        } catch (exception: Throwable) {
            sdkInstance.logger.logException(1, exception) { "$tag selfHandledShown() : " }
        }
    }

    /**
     * Fetches a self-handled in-app and passes it to the listener.
     *
     * @param context The Android Context
     * @param listener listener for the self-handled in-app
     */
    fun getSelfHandledInApp(
        context: Context,
        listener: SelfHandledInAppListener,
    ) {
        sdkInstance.logger.log { "$tag getSelfHandledInApp() : " }

        val isModuleEnabled = SdkServiceProvider.getRepository(context, sdkInstance).isModuleEnabled()

        if (isModuleEnabled) {
            // Before sync only the latest listener is kept, through a weak reference. A later call
            // replaces it, and a collected listener is never called.
            if (!this.syncCompleted) {
                sdkInstance.logger.log { "$tag getSelfHandledInApp() : InApp sync pending." }
                pendingSelfHandledInApp = true
                SdkServiceProvider.getCache(sdkInstance).pendingSelfHandledListener = WeakReference(listener)
                return
            }
            sdkInstance.taskHandler.submit(
                getSelfHandledInAppJob(
                    appContext(context),
                    sdkInstance,
                    listener,
                ),
            )
        }
    }

    fun syncAndResetData(
        context: Context,
        sdkInstance: SdkInstance,
    ) {
        try {
            sdkInstance.logger.log { "$tag syncAndResetData() : " }
            // Clearing syncCompleted defers show calls until the next sync succeeds. Stats are
            // written to storage before the repository resets its data.
            syncCompleted = false

            SdkServiceProvider.getDeliveryLogger(sdkInstance)
                .writeStatsToStorage(context)
            SdkServiceProvider.getRepository(context, sdkInstance)
                .resetData(context)
            shutDownPeriodicFlush()
        } catch (exception: Throwable) {
            sdkInstance.logger.logException(1, exception) { "$tag syncAndResetData() : " }
        }
    }

    fun shutDownPeriodicFlush() {
        sdkInstance.logger.log { "$tag shutDownPeriodicFlush() : " }
        // Does nothing when no executor was ever created or it is already shut down. shutdownNow
        // drops the waiting run and tries to interrupt a running one.
        if (flushExecutor?.isShutdown == false) {
            sdkInstance.logger.log { "$tag shutDownPeriodicFlush() : Shutting down scheduler." }
            flushExecutor?.shutdownNow()
        }
    }

    /**
     * Syncs the in-app meta data if a sync is required.
     *
     * @param context instance of the application.
     */
    @Synchronized
    internal fun syncMeta(context: Context) {
        try {
            sdkInstance.logger.log { "$tag syncMeta() : " }
            val repository = SdkServiceProvider.getRepository(context, sdkInstance)

            // The check receives the last sync time and sync interval from the repository, the
            // current time in seconds, and whether a sync already completed.
            val isMetaSyncRequired =
                ConditionEvaluator(sdkInstance).isSyncRequired(
                    repository.getLastSyncTime(),
                    currentSeconds(),
                    repository.getSyncInterval(),
                    syncCompleted,
                )

            if (!isMetaSyncRequired) {
                sdkInstance.logger.log { "$tag syncMeta() : sync not required." }
                return
            }

            // If fetchMeta throws, the steps below are skipped and syncCompleted is left as it
            // was.
            repository.fetchMeta(
                deviceType(context),
                hasPushPermission(context),
            )

            // Expired campaigns are deleted and the sync time updated only after a successful
            // fetch. The campaign handler is told before onSyncSuccess replays deferred calls.
            repository.deleteExpiredCampaigns()
            repository.updateLastSyncTime()
            SdkServiceProvider.getCampaignHandler(context, sdkInstance).onMetaSyncCompleted()
            onSyncSuccess(context)
        } catch (exception: Throwable) {
            // Every failure is logged and swallowed. Only a failed network request also adds a
            // test event; a disabled account or SDK is logged without the exception.
            when (exception) {
                is NetworkRequestFailedException -> {
                    sdkInstance.logger.logException(1, exception) { "$tag syncMeta() : Meta Sync API Failed" }
                    TestInAppEventHelper.addEvent(sdkInstance, TestInAppEvent("TEST_INAPP_META_SYNC_FAIL"))
                }
                is NetworkRequestDisabledException -> {
                    sdkInstance.logger.log(1) { "$tag syncMeta() : Account or SDK Disabled." }
                }
                else -> {
                    sdkInstance.logger.logException(1, exception) { "$tag syncMeta() : " }
                }
            }
        }
    }

    internal fun updateInAppContext(inAppContext: Set<String>) {
        try {
            sdkInstance.logger.log { "$tag updateInAppContext() : $inAppContext" }
            // The cache is updated first, so the scheduled removal compares visible campaigns
            // against the new context.
            SdkServiceProvider.getCache(sdkInstance).updateInAppContext(inAppContext)
            scheduleContextBasedInAppRemoval()
        } catch (exception: Throwable) {
            sdkInstance.logger.logException(1, exception) { "$tag updateInAppContext() : " }
        }
    }

    fun updateSessionTerminationInProgressState(inProgress: Boolean) {
        sdkInstance.logger.log { "$tag updateSessionTerminationInProgressState(): $inProgress" }
        sessionTerminating = inProgress
    }

    fun clearData(
        context: Context,
        sdkInstance: SdkInstance,
    ) {
        try {
            sdkInstance.logger.log { "$tag clearData() : " }
            // Repository data is cleared before the campaign handler's data is deleted. An error
            // is logged without the exception.
            SdkServiceProvider.getRepository(context, sdkInstance).clearData()
            SdkServiceProvider.getCampaignHandler(context, sdkInstance).deleteData()
        } catch (e: Throwable) {
            sdkInstance.logger.log { "$tag clearData() : " }
        }
    }

    fun clearTestInAppSession(context: Context) {
        sdkInstance.logger.log { "$tag clearTestInAppSession() : Clearing TestInApp Session Data" }

        // Both the test meta and the test campaign data are removed from the cache before the
        // stored meta is deleted.
        SdkServiceProvider.getCache(sdkInstance).let {
            it.updateTestInAppMeta(null)
            it.updateTestInAppCampaignData(null)
        }

        SdkServiceProvider.getRepository(context, sdkInstance).deleteTestInAppMeta()

        sdkInstance.logger.log { "$tag clearTestInAppSession() : Test InApp Session cleared" }
    }

    fun startTestInAppSession(
        context: Context,
        testInAppCampaignData: TestInAppCampaignData,
        campaignAttributes: JSONObject,
    ) {
        // The start time given here is replaced with a fresh one in startNewSession when that
        // session actually starts.
        terminateAndStartNewSessionIfRequired(
            context,
            TestInAppMeta(
                testInAppCampaignData.campaignId,
                campaignAttributes,
                currentMillis(),
                testInAppCampaignData.headers,
            ),
        )
    }

    internal fun getViewHandler() = viewHandler

    @Synchronized
    internal fun handleTestInAppSession(context: Context) {
        sdkInstance.logger.log { "$tag handleTestInAppSession() : Check test InApp session if exists" }

        // Runs one call at a time per controller. A stored session that has expired is terminated;
        // a live one is copied to the cache and its periodic flush is started.
        val testInAppMeta = SdkServiceProvider.getRepository(context, sdkInstance).getTestInAppMeta()
        if (testInAppMeta == null) {
            sdkInstance.logger.log {
                "$tag handleTestInAppSession() : Test InApp session not available, returning"
            }
            return
        }

        if (isTestSessionExpired(testInAppMeta)) {
            sdkInstance.logger.log {
                "$tag handleTestInAppSession(): Test InApp Session Expired, terminating the session"
            }
            onSessionExpired(context)
            return
        }

        SdkServiceProvider.getCache(sdkInstance).updateTestInAppMeta(testInAppMeta)

        schedulePeriodicFlushIfRequired(context)

        sdkInstance.logger.log { "$tag handleTestInAppSession() : Test InApp session Updated to Cache" }
    }

    /**
     * A null meta counts as not expired. The comparison is strict: a session started at t ms is
     * live at t + 3,600,000 and expired from t + 3,600,001.
     */
    internal fun isTestSessionExpired(testInAppMeta: TestInAppMeta?): Boolean {
        if (testInAppMeta == null) {
            return false
        }

        // A test session lasts one hour.
        return currentMillis() - testInAppMeta.startTime > 3600000L
    }

    fun hasSyncCompleted(): Boolean = syncCompleted

    fun isSessionTerminationInProgress(): Boolean = sessionTerminating

    /**
     * Declared after its uses, but it is a plain null-initialised property, so it is already null
     * before any method runs.
     */
    private var scheduledExecutor: ScheduledExecutorService? = null
}
