/*
 * Robolectric tests for showing in-app campaigns on MainActivity. They cover choosing the first
 * eligible general campaign, a delayed HTML campaign in a WebView, a nudge placed beside the
 * general campaign, click, close and timer dismissal events, removal when the context changes, and
 * the widget id rules on click events. launch writes the campaigns the stub server will return and
 * registers a listener that logs "shown id" and "dismissed id". It then starts the activity. Each
 * later step calls settle so that work on the SDK task handler and on the main looper is done
 * before any assertion. The view helpers flatten the decor view tree to find text views, buttons
 * and web views.
 */
package com.brisaria.ccrm.app

import android.app.Activity
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import app.inapp.InAppEventTracker
import inappdata.CampaignData
import inappdata.LifecycleData
import java.time.Duration
import listeners.InAppLifeCycleListener
import manager.InAppManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import positions.InAppPosition
import repository.VisibleCampaigns

@RunWith(RobolectricTestRunner::class)
class InAppShowTest {
    companion object {
        @ClassRule
        @JvmField
        val backend = Backend()
    }

    /**
     * Filled by the listener in callback order; JUnit creates a new test instance per test, so
     * every test starts with an empty list.
     */
    private val lifecycle = mutableListOf<String>()

    private fun launch(vararg campaigns: String): Activity {
        // Written before the activity starts because starting the activity is what fetches the
        // campaigns from the server.
        campaigns(*campaigns)
        cache.lifecycleListeners.add(object : InAppLifeCycleListener {
            override fun onShown(data: LifecycleData) {
                lifecycle.add("shown ${data.inAppData.campaignData.campaignId}")
            }

            override fun onDismiss(data: LifecycleData) {
                lifecycle.add("dismissed ${data.inAppData.campaignData.campaignId}")
            }
        })
        // Settling after setup lets the sync started by the activity finish before the test acts.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }
    }

    private fun showInApp(activity: Activity) {
        InAppManager.getInstance().showInApp(activity, APP_ID)
        settle()
    }

    /**
     * Depth first with each parent before its children, so the root view is part of the list too.
     */
    private fun views(view: View): List<View> =
        if (view is ViewGroup) listOf(view) + (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else listOf(view)

    private fun screen(activity: Activity) = views(activity.window.decorView)

    /**
     * Throws NoSuchElementException when no TextView shows that text, which fails the test.
     */
    private fun button(activity: Activity, text: String) = screen(activity).first { it is TextView && it.text == text }

    @Test
    fun showInAppShowsTheFirstEligibleGeneralCampaignOnce() {
        // Only welcome is eligible. Expiry 1000 has already passed, the activity is not in
        // landscape, and no checkout context has been set.
        val activity = launch(
            campaign("expired", expiry = 1000),
            campaign("landscape", """, "orientations": ["LANDSCAPE"]"""),
            campaign("checkout", """, "display_control": {"rules": {"contexts": ["checkout"]}}"""),
            campaign("welcome"),
        )
        showInApp(activity)
        // A second call must not show the campaign again; the single "Hello" view and single shown
        // entry below check this.
        showInApp(activity)

        assertEquals("welcome", VisibleCampaigns.currentInApp?.campaignId)
        assertEquals(1, screen(activity).count { it is TextView && it.text == "Hello" })
        assertEquals(listOf("shown welcome"), lifecycle)
        val shown = storedEvents("MOE_IN_APP_SHOWN").single()
        assertEquals("welcome", shown.getJSONObject("attributes").getString("campaign_id"))
        assertTrue(shown.getBoolean("non_interactive"))
        assertEquals("SHOWN", repository.getCampaignState("welcome")?.getString("state"))
    }

    @Test
    fun anHtmlCampaignWithADelayShowsInAWebViewOnlyAfterTheDelay() {
        val activity = launch(campaign("page", """, "inapp_type": "HTML", "display_control": {"delay": 1}""", """{"html": "<p>Hi</p>"}"""))
        showInApp(activity)
        // Nothing is visible while the 1 s delay runs.
        assertNull(VisibleCampaigns.currentInApp)
        // The delay is waited out in real time, at twice its length, and settle then lets the
        // scheduled show reach the screen.
        Thread.sleep(2000)
        settle()
        val webView = screen(activity).filterIsInstance<WebView>().single()
        assertEquals("<p>Hi</p>", shadowOf(webView).lastLoadDataWithBaseURL.data)
        assertEquals(listOf("shown page"), lifecycle)
    }

    @Test
    fun aNudgeShowsAtItsPositionBesideTheGeneralCampaign() {
        val activity = launch(campaign("welcome"), campaign("tip", NUDGE))
        showInApp(activity)
        // Nudges are shown by their own call, separate from showInApp.
        controller.showNudgeIfPossible(activity, InAppPosition.BOTTOM)
        settle()
        assertEquals("welcome", VisibleCampaigns.currentInApp?.campaignId)
        // The nudge's container is looked up by the id kept in its visible-nudge record, and its
        // gravity reflects the BOTTOM position.
        val nudge = activity.findViewById<View>(VisibleCampaigns.visibleNudges.single().containerId)
        assertEquals(Gravity.BOTTOM, (nudge!!.layoutParams as FrameLayout.LayoutParams).gravity)
    }

    @Test
    fun clickCloseAndTheDismissIntervalEachTrackTheirEvent() {
        val activity = launch(campaign("welcome", """, "dismiss_interval": 5"""))
        showInApp(activity)
        // "Go" is the button widget with id 2 in WIDGETS, so the click event carries widget_id 2.
        button(activity, "Go").performClick()
        button(activity, "Close").performClick()
        // Runs the main-thread work that the close posted, so the dismissal is done before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, storedEvents("MOE_IN_APP_CLICKED").single().getJSONObject("attributes").getInt("widget_id"))
        assertEquals(1, storedEvents("MOE_IN_APP_DISMISSED").size)
        assertNull(VisibleCampaigns.currentInApp)

        showInApp(activity)
        // Moving the looper clock forward by the 5 s dismiss_interval fires the timer, which
        // removes the campaign with source "timer".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("timer", storedEvents("MOE_IN_APP_AUTO_DISMISS").single().getJSONObject("attributes").getString("source"))
        assertNull(VisibleCampaigns.currentInApp)
        // Both the close and the timer dismissal reach the lifecycle listener.
        assertEquals(listOf("shown welcome", "dismissed welcome", "shown welcome", "dismissed welcome"), lifecycle)
    }

    @Test
    fun aContextChangeRemovesOnlyTheInAppsWhoseContextsNoLongerMatch() {
        val activity = launch(campaign("checkout", """, "display_control": {"rules": {"contexts": ["checkout"]}}"""), campaign("tip", NUDGE))
        // The context is set before showing, so the checkout-only campaign is eligible.
        controller.updateInAppContext(setOf("checkout"))
        showInApp(activity)
        controller.showNudgeIfPossible(activity, InAppPosition.BOTTOM)
        settle()
        // Switching to home removes the checkout campaign with source context_change, while the
        // nudge, which has no context rules, stays.
        controller.updateInAppContext(setOf("home"))
        settle()
        assertNull(VisibleCampaigns.currentInApp)
        assertEquals(listOf("tip"), VisibleCampaigns.visibleNudges.map { it.campaignId })
        assertEquals("context_change", storedEvents("MOE_IN_APP_AUTO_DISMISS").single().getJSONObject("attributes").getString("source"))
        assertTrue("dismissed checkout" in lifecycle)
    }

    @Test
    fun aClickCarriesWidgetIdOnlyForAPositiveIntOrANonBlankString() {
        // No campaigns; launching only makes sure an SDK instance and activity exist for
        // trackClick.
        launch()
        for (widgetId in listOf(5, 0, -1, "cta", " ", 2.5, null)) {
            InAppEventTracker.trackClick(application(), sdk(), CampaignData("c", "c", null), widgetId)
        }
        val ids = storedEvents("MOE_IN_APP_CLICKED").map { it.getJSONObject("attributes").opt("widget_id") }
        // Only the positive int and the non-blank string are kept. For zero, -1, a blank string, a
        // Double and null, opt finds no widget_id and gives null.
        assertEquals(listOf(5, null, null, "cta", null, null, null), ids)
    }
}
