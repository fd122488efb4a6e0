/*
 * Tests test in-app sessions started from pushes. A push with inapp_meta shows the named campaign.
 * With "test": true the push stores the session, syncs with test_campaign_id and shows the
 * campaign; a later test push ends the earlier session first. Other tests cover termination of a
 * session older than an hour on app open, clearing, and the one-hour expiry rule. uploadedEvents
 * flattens the test_inapp block of every stats upload into "campaign: type" strings, so the order
 * can be checked across uploads.
 */
package com.brisaria.ccrm.app

import android.os.Bundle
import app.inapp.testInAppMetaToJson
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import repository.VisibleCampaigns
import testdata.TestInAppMeta
import utils.currentMillis

@RunWith(RobolectricTestRunner::class)
class TestInAppSessionTest {
    companion object {
        @ClassRule
        @JvmField
        val backend = Backend()
    }


    /**
     * The campaign meta JSON travels under inapp_meta in the push bundle.
     */
    private fun push(meta: String) = controller.showInAppFromPush(application(), Bundle().apply { putString("inapp_meta", meta) })

    /** The test in-app events that the backend received, as "campaign: type". */
    private fun uploadedEvents() = backend.server.received.filter { it.first == "/v1/inapp/stats" }.flatMap { (_, body) ->
        val session = JSONObject(body).optJSONObject("test_inapp") ?: return@flatMap emptyList()
        val events = session.getJSONArray("events")
        (0 until events.length()).map { "${session.getString("campaign_id")}: ${events.getJSONObject(it).getString("type")}" }
    }

    private fun meta(startTime: Long, campaignId: String = "promo") = TestInAppMeta(campaignId, JSONObject(), startTime, JSONObject())

    @Test
    fun pushesShowTheirCampaignOrStartATestSessionThatShowsIt() {
        campaigns(campaign("welcome"), campaign("promo"), campaign("beta"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        push("""{"campaign_id": "welcome"}""")
        settle()
        assertEquals("welcome", VisibleCampaigns.currentInApp?.campaignId)
        // Removed so that the next campaign can take the general slot.
        controller.getViewHandler().removeInApp(application(), VisibleCampaigns.currentInApp!!)

        push("""{"campaign_id": "promo", "test": true}""")
        settle()
        assertEquals("promo", repository.getTestInAppMeta()?.campaignId)
        assertEquals("promo", VisibleCampaigns.currentInApp?.campaignId)
        // The sync request for a test push names the test campaign.
        assertTrue(backend.server.received.last { it.first == "/v1/inapp/meta" }.second.contains("\"test_campaign_id\":\"promo\""))
        controller.getViewHandler().removeInApp(application(), VisibleCampaigns.currentInApp!!)

        // The termination of "promo" waits behind this task, so "beta" starts well after its push.
        sdk().taskHandler.submit { Thread.sleep(50) }
        push("""{"campaign_id": "beta", "test": true}""")
        settle()
        assertEquals("beta", repository.getTestInAppMeta()?.campaignId)
        // The cached and stored sessions share a start time, so the stored meta is the one in use.
        assertEquals(repository.getTestInAppMeta()?.startTime, cache.testInAppMeta?.startTime)
        assertEquals("beta", VisibleCampaigns.currentInApp?.campaignId)
        // Stopping the activity flushes the stats, which must list promo's events from start
        // through termination in that order.
        activity.pause().stop()
        settle()
        val events = uploadedEvents()
        assertEquals(
            listOf("promo: TEST_INAPP_SESSION_STARTED", "promo: TEST_INAPP_NOTIFICATION_CLICKED", "promo: TEST_INAPP_SHOWN", "promo: TEST_INAPP_SESSION_TERMINATED"),
            events.filter { it.startsWith("promo") },
        )
        assertTrue("beta: TEST_INAPP_SHOWN" in events)
        assertTrue(backend.server.received.any { it.second.contains("NEW_SESSION_STARTED") })
    }

    @Test
    fun aStoredSessionOlderThanAnHourIsTerminatedOnTheNextAppOpen() {
        campaigns()
        // 3_600_001 ms is one hour plus 1 ms, so the stored session is already past its limit.
        repository.storeTestInAppMeta(testInAppMetaToJson(meta(currentMillis() - 3_600_001, "expired")).toString())
        val gate = CountDownLatch(1)
        // The gate keeps the task handler busy, so the activity's startup work and the check below
        // run in that order. The check therefore sees termination in progress, and after settle it
        // has ended.
        sdk().taskHandler.submit { gate.await() }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        var terminating = false
        sdk().taskHandler.submit { terminating = controller.isSessionTerminationInProgress() }
        gate.countDown()
        settle()
        assertTrue(terminating)
        assertFalse(controller.isSessionTerminationInProgress())
        assertNull(repository.getTestInAppMeta())
        // Ending the session drops the stored meta and reports SESSION_TIMEOUT to the backend.
        assertTrue(backend.server.received.any { it.second.contains("SESSION_TIMEOUT") })
    }

    @Test
    fun clearTestInAppSessionEmptiesCacheAndStore() {
        repository.storeTestInAppMeta(testInAppMetaToJson(meta(currentMillis())).toString())
        // Loads the stored session into the cache, where clearing must remove it again.
        controller.handleTestInAppSession(application())
        assertEquals("promo", cache.testInAppMeta?.campaignId)
        controller.clearTestInAppSession(application())
        assertNull(cache.testInAppMeta)
        assertNull(repository.getTestInAppMeta())
    }

    @Test
    fun aTestSessionExpiresAfterOneHour() {
        // No session never expires; 3_599_000 ms is still under an hour, while one hour plus 1 ms
        // has expired.
        assertFalse(controller.isTestSessionExpired(null))
        assertFalse(controller.isTestSessionExpired(meta(currentMillis() - 3_599_000)))
        assertTrue(controller.isTestSessionExpired(meta(currentMillis() - 3_600_001)))
    }
}
