/*
 * Tests how in-app campaigns are triggered and delivered, under Robolectric and with the Backend
 * class rule. It covers self-handled delivery, campaigns shown by an event, logging while the app
 * is in the background, ordering around a sync, expiry of a secondary event, and the evaluator's
 * own matching. Most tests load campaigns, build MainActivity, and call settle() after each step
 * before asserting on VisibleCampaigns.currentInApp, the listener's received list or the delivery
 * stats. The last test talks only to ModuleManager: it syncs trigger conditions and evaluates
 * events with no activity.
 */
package com.brisaria.ccrm.app

import analytics.AnalyticsHelper
import app.inapp.SdkServiceProvider
import core.Event
import core.Properties
import evaluation.ModuleManager
import evaluator.CampaignEvaluationListener
import evaluator.CampaignFailureReason
import evaluator.CampaignSyncData
import evaluator.DataType
import inappdata.SelfHandledCampaignData
import java.util.concurrent.CountDownLatch
import listeners.SelfHandledInAppListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import repository.VisibleCampaigns

@RunWith(RobolectricTestRunner::class)
class TriggeredInAppTest {
    companion object {
        @ClassRule
        @JvmField
        val backend = Backend()

        /**
         * Given as the third CampaignSyncData argument to campaigns that must stay eligible; the
         * campaign given 1000 there is never reported eligible.
         */
        private const val FAR = 4102444800000
    }

    /**
     * Every value the listener gets, nulls included, in order; the first test reads both the
     * single data and the null that follows clearData.
     */
    private val received = mutableListOf<SelfHandledCampaignData?>()
    private val listener = object : SelfHandledInAppListener {
        override fun onSelfHandledAvailable(data: SelfHandledCampaignData?) {
            received.add(data)
        }
    }

    /**
     * Builds a JSON fragment, with its leading comma, to append after a campaign's other fields:
     * trigger("add_to_cart") gives , "trigger": {"primary_condition": {"event_name":
     * "add_to_cart"}}; extra lands inside the trigger object after the primary condition, as the
     * secondary-condition test uses it.
     */
    private fun trigger(event: String, extra: String = "") = """, "trigger": {"primary_condition": {"event_name": "$event"}$extra}"""

    private fun track(event: String) {
        AnalyticsHelper.trackEvent(application(), event, Properties(), APP_ID)
        settle()
    }

    /**
     * Stats are written to storage before repository.getStats() is read, so reasons logged for the
     * last tracked event appear; callers match exact JSON text, so key order and the absence of
     * spaces matter.
     */
    private fun loggedStats(): String {
        SdkServiceProvider.getDeliveryLogger(sdk()).writeStatsToStorage(application())
        return repository.getStats().toString()
    }

    @Test
    fun aSelfHandledInAppGoesToTheListenerAndItsShownStateIsTracked() {
        // The content field holds escaped JSON as a string, which the listener gets back unparsed
        // as {"question": 1}.
        campaigns(campaign("survey", SELF_HANDLED, """{"content": "{\"question\": 1}"}"""))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        controller.getSelfHandledInApp(activity, listener)
        settle()
        // single() fails unless exactly one callback has come, and !! fails if that callback
        // brought null.
        val data = received.single()!!
        assertEquals("{\"question\": 1}", data.content)
        // Reporting the data as shown must both track MOE_IN_APP_SHOWN with the campaign id and
        // store the campaign state SHOWN.
        controller.selfHandledShown(activity, data)
        settle()
        assertEquals("survey", storedEvents("MOE_IN_APP_SHOWN").single().getJSONObject("attributes").getString("campaign_id"))
        assertEquals("SHOWN", repository.getCampaignState("survey")?.getString("state"))

        // After clearData, a new request still calls the listener, but with null, so
        // received.last() is that second callback.
        controller.clearData(activity, sdk())
        controller.getSelfHandledInApp(activity, listener)
        settle()
        assertNull(received.last())
    }

    @Test
    fun anEventThatATriggerNamesShowsItsCampaign() {
        campaigns(
            campaign("cart", trigger("add_to_cart")),
            campaign("quiz", SELF_HANDLED + trigger("quiz_open"), """{"content": "quiz"}"""),
        )
        Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        // Triggered self-handled data goes to the listener set on cache, so it must be set before
        // quiz_open is tracked.
        cache.selfHandledListener = listener
        // No trigger names page_view, so nothing becomes visible until add_to_cart.
        track("page_view")
        assertNull(VisibleCampaigns.currentInApp)
        track("add_to_cart")
        assertEquals("cart", VisibleCampaigns.currentInApp?.campaignId)
        track("quiz_open")
        assertEquals("quiz", received.single()?.content)
    }

    @Test
    fun inTheBackgroundATriggeredCampaignIsLoggedNotShown() {
        campaigns(campaign("cart", trigger("add_to_cart")))
        // Pausing and stopping the activity leaves no screen in front, so the trigger is only
        // logged, with reason TRIGGERED_CONDITION_USER_NOT_ON_APP.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop()
        settle()
        track("add_to_cart")
        assertNull(VisibleCampaigns.currentInApp)
        assertTrue(loggedStats().contains("\"campaign_id\":\"cart\",\"reason\":\"TRIGGERED_CONDITION_USER_NOT_ON_APP\""))
    }

    @Test
    fun campaignsEligibleBeforeTheSyncAreShownAfterIt() {
        campaigns(campaign("cart", trigger("add_to_cart")))
        settle()
        ModuleManager.syncCampaigns(application(), sdk(), DataType.IN_APP, listOf(CampaignSyncData("cart", JSONObject("""{"primary_condition": {"event_name": "add_to_cart"}}"""), FAR)))
        val gate = CountDownLatch(1)
        // The submitted task waits on the latch and holds taskHandler; with no settle() after
        // trackEvent, nothing is shown until countDown() lets the queued work run.
        sdk().taskHandler.submit { gate.await() }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        AnalyticsHelper.trackEvent(application(), "add_to_cart", Properties(), APP_ID)
        assertNull(VisibleCampaigns.currentInApp)
        gate.countDown()
        settle()
        assertEquals("cart", VisibleCampaigns.currentInApp?.campaignId)
    }

    @Test
    fun aSecondaryEventThatMissesItsWaitIsLogged() {
        campaigns(campaign("help", trigger("checkout_start", """, "secondary_condition": {"event_name": "checkout_done"}, "wait_period": 1""")))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        track("checkout_start")
        // Sleeping 2000 ms puts checkout_done after the wait_period of 1, so the secondary path is
        // logged as expired and nothing shows; the test takes that long in real time.
        Thread.sleep(2000)
        track("checkout_done")
        assertNull(VisibleCampaigns.currentInApp)
        assertTrue(loggedStats().contains("\"campaign_id\":\"help\",\"reason\":\"TRIGGERED_CONDITION_SECONDARY_PATH_EXPIRED\""))
    }

    @Test
    fun theEvaluatorNeedsThePrimaryConditionThenTheSecondaryOneWithinTheWait() {
        val results = mutableListOf<String>()
        settle()
        ModuleManager.registerListener(sdk(), DataType.IN_APP, object : CampaignEvaluationListener {
            override fun onCampaignEvaluationSuccess(eligibleCampaigns: Map<String, Event>) {
                results.add("eligible ${eligibleCampaigns.keys}")
            }

            override fun onCampaignEvaluationFailed(campaignFailureReason: CampaignFailureReason, campaignIds: Set<String>) {
                results.add("failed $campaignIds")
            }
        })
        ModuleManager.syncCampaigns(application(), sdk(), DataType.IN_APP, listOf(
            CampaignSyncData("home", JSONObject("""{"primary_condition": {"event_name": "open", "attributes": {"tab": "home"}}}"""), FAR),
            CampaignSyncData("pair", JSONObject("""{"primary_condition": {"event_name": "open"}, "secondary_condition": {"event_name": "buy"}, "wait_period": 60}"""), FAR),
            CampaignSyncData("expired", JSONObject("""{"primary_condition": {"event_name": "open"}}"""), 1000),
        ))
        // A null tab leaves the attributes empty, because org.json's put removes the key when the
        // value is null.
        fun evaluate(name: String, tab: String? = null) =
            ModuleManager.evaluateEvent(application(), sdk(), DataType.IN_APP, Event(name, JSONObject().put("tab", tab)))
        // Trace: buy first meets no primary condition, so nothing is reported; open with tab cart
        // fails home's attribute and only starts pair's wait; expired, given 1000, never fires;
        // open with tab home makes home eligible; buy, within the 60 wait, makes pair eligible. No
        // failure callback is expected.
        evaluate("buy")
        evaluate("open", "cart")
        evaluate("open", "home")
        evaluate("buy")
        assertEquals(listOf("eligible [home]", "eligible [pair]"), results)
    }
}
