/*
 * Runs the app once under Robolectric against a local stub server and prints what it finds at each
 * step: the app's config, its notification channel, the sync requests, the general in-app after
 * showInApp, and the texts on screen after a tracked event. Each action is followed by a call to
 * settle before the print.
 */
package com.brisaria.ccrm.app

import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import core.Properties
import java.io.File
import manager.InAppManager
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import repository.VisibleCampaigns
import stubserver.StubServer

/**
 * Starts the app under Robolectric with the stand-ins and prints what came up:
 * `mvn test -Dtest=AppLauncher`. The stub server gets the app id "DEMOAPPID01" and
 * src/test/resources/campaigns.json.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    companion object {
        private lateinit var server: StubServer

        /**
         * The server is started once before the test class and stopped after it, so every test in
         * the class talks to the same server.
         */
        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StubServer("DEMOAPPID01", File("src/test/resources/campaigns.json")).start()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication() as App
        // remoteConfig is printed here and later passed to showInApp as the instance id.
        println("App id from the config server: ${app.remoteConfig}")
        val config = gd.c_2.a_5.config
        println("SDK initialised: ${config?.appId}, ${config?.dataCenter}, icon ${config?.notificationConfig?.smallIcon == R.drawable.ic_launcher}")
        // getNotificationChannel returns null when no channel with that id exists, so a missing
        // channel prints null for both the id and the sound.
        val channel = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotificationChannel("sound")
        println("Notification channel: ${channel?.id}, sound ${channel?.sound}")

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        // Counts the recorded requests whose path is the meta path.
        println("Campaigns after the first sync: ${server.received.count { it.first == "/v1/inapp/meta" }} sync(s)")
        // If remoteConfig is not a registered instance id, showInApp does nothing and no in-app is
        // printed.
        InAppManager.getInstance().showInApp(activity, app.remoteConfig)
        settle()
        println("General in-app on screen: ${VisibleCampaigns.currentInApp}")
        // A fresh Properties has no attributes and is interactive.
        ua.b_2.a_5.r(app, "add_to_cart", Properties())
        settle()
        println("Texts on screen: ${texts(activity.window.decorView)}")
    }

    /**
     * Walks the view tree depth first and collects, in child order, the text of every TextView,
     * including its subclasses such as buttons.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
