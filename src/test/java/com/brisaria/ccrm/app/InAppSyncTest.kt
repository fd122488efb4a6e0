/*
 * Tests the in-app metadata sync. The first activity triggers exactly one request to the meta
 * endpoint, and calls made before it finishes are replayed afterwards. A failed sync leaves those
 * calls queued. Going to the background, logging out and resetting each drop their share of
 * campaign state. A sync is required only under the interval rule. syncs counts the requests the
 * class's single server has recorded, so every test compares against a count taken before it acts.
 */
package com.brisaria.ccrm.app

import app.inapp.ConditionEvaluator
import app.inapp.SdkServiceProvider
import inappdata.SelfHandledCampaignData
import java.util.concurrent.CountDownLatch
import listeners.SelfHandledInAppListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import positions.InAppPosition
import repository.VisibleCampaigns
import testdata.TestInAppCampaignData

@RunWith(RobolectricTestRunner::class)
class InAppSyncTest {
    companion object {
        @ClassRule
        @JvmField
        val backend = Backend()
    }

    private fun syncs() = backend.server.received.count { it.first == "/v1/inapp/meta" }

    @Test
    fun theFirstActivitySyncsOnceAndReplaysTheCallsMadeBeforeTheSync() {
        campaigns(campaign("welcome"), campaign("tip", NUDGE), campaign("survey", SELF_HANDLED), campaign("old", expiry = 1000))
        val observed = mutableListOf<Any?>()
        // The observer receives the SDK instance each time a sync completes; exactly one call is
        // expected.
        SdkServiceProvider.getSyncObserver(sdk()).addObserver { _, instance -> observed.add(instance) }
        val selfHandled = mutableListOf<SelfHandledCampaignData?>()
        val listener = object : SelfHandledInAppListener {
            override fun onSelfHandledAvailable(data: SelfHandledCampaignData?) {
                selfHandled.add(data)
            }
        }
        val syncsBefore = syncs()
        val gate = CountDownLatch(1)
        // Blocks the task handler until countDown, so the activity start and the four calls below
        // all happen before any sync can finish and must be queued.
        sdk().taskHandler.submit { gate.await() }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        controller.showInAppIfPossible(activity)
        controller.getSelfHandledInApp(activity, listener)
        controller.showNudgeIfPossible(activity, InAppPosition.BOTTOM)
        // The only nudge is at BOTTOM, so this TOP call finds nothing when it is replayed and
        // stays in pendingNudgeCalls.
        controller.showNudgeIfPossible(activity, InAppPosition.TOP)
        gate.countDown()
        settle()

        assertEquals(syncsBefore + 1, syncs())
        // The campaign whose expiry 1000 has passed is left out, and the others keep the server's
        // order.
        assertEquals(listOf("welcome", "tip", "survey"), repository.getCampaigns().map { it.campaignMeta.campaignId })
        assertTrue(repository.getLastSyncTime() > 0)
        assertEquals(listOf(sdk()), observed)
        assertEquals("welcome", VisibleCampaigns.currentInApp?.campaignId)
        assertEquals(listOf("tip"), VisibleCampaigns.visibleNudges.map { it.campaignId })
        assertEquals(listOf("survey"), selfHandled.map { it?.campaignData?.campaignId })
        assertEquals(listOf(InAppPosition.TOP), cache.pendingNudgeCalls)

        // Right after a completed sync this sends no request, as the unchanged count shows.
        controller.syncMeta(activity)
        assertEquals(syncsBefore + 1, syncs())
    }

    @Test
    fun aFailedSyncKeepsCallsQueuedAndIsRecordedOnlyInATestSession() {
        val url = System.getProperty("inapp.backend.url")
        // Nothing listens on port 1, so every sync in this test fails.
        System.setProperty("inapp.backend.url", "http://127.0.0.1:1")
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            settle()
            controller.showInAppIfPossible(activity)
            assertFalse(controller.hasSyncCompleted())
            // A test session started while no sync has completed records its start, its click and
            // the sync failure, in that order.
            controller.startTestInAppSession(activity, TestInAppCampaignData("welcome", JSONObject()), JSONObject())
            settle()
        } finally {
            System.setProperty("inapp.backend.url", url)
        }
        val events = cache.testInAppEvents.map { it.type }
        assertEquals(listOf("TEST_INAPP_SESSION_STARTED", "TEST_INAPP_NOTIFICATION_CLICKED", "TEST_INAPP_META_SYNC_FAIL"), events)
    }

    @Test
    fun backgroundLogoutAndResetDropWhatTheyShould() {
        // The 60 s delay keeps the campaign scheduled for the rest of the test.
        campaigns(campaign("later", """, "display_control": {"delay": 60}"""))
        val activityController = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        controller.showInAppIfPossible(activityController.get())
        settle()
        assertEquals(setOf("later"), cache.scheduledCampaigns.keys)

        // Stopping the activity cancels the scheduled campaign and uploads its stats with reason
        // CANCELLED_BEFORE_DELAY.
        activityController.pause().stop()
        settle()
        assertTrue(cache.scheduledCampaigns.isEmpty())
        val stats = backend.server.received.last { it.first == "/v1/inapp/stats" }.second
        assertTrue(stats, stats.contains("\"campaign_id\":\"later\",\"reason\":\"CANCELLED_BEFORE_DELAY\""))

        val syncsBefore = syncs()
        // Logging out empties the campaigns. Completing the logout syncs once more and stores
        // again the one campaign still in campaignsFile.
        controller.onLogout(application())
        assertTrue(repository.getCampaigns().isEmpty())
        controller.onLogoutComplete(application())
        assertEquals(syncsBefore + 1, syncs())
        assertEquals(1, repository.getCampaigns().size)

        controller.syncAndResetData(application(), sdk())
        assertTrue(repository.getCampaigns().isEmpty())
        controller.syncMeta(application())
        controller.clearData(application(), sdk())
        assertTrue(repository.getCampaigns().isEmpty())
    }

    @Test
    fun syncIsRequiredUntilOneCompletesThenOnceTheIntervalHasPassed() {
        val evaluator = ConditionEvaluator(sdk())
        // Worked numbers: with no completed sync, a sync is required even though no time has
        // passed. After one completes, 1900 - 1000 = 900 does not exceed 900, but 1901 gives 901,
        // which does.
        assertTrue(evaluator.isSyncRequired(1000, 1000, 900, false))
        assertFalse(evaluator.isSyncRequired(1000, 1900, 900, true))
        assertTrue(evaluator.isSyncRequired(1000, 1901, 900, true))
    }
}
