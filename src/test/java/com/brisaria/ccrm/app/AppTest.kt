/*
 * Robolectric tests covering what happens when the App starts and how its Firebase messaging
 * service routes messages. When the app id arrives in the config, the App starts the SDK with it
 * and creates a "sound" notification channel. A failed or empty config leaves the already running
 * SDK instance untouched. The config body is trimmed to its pb value. Pushes go to the SDK or to
 * Flutter, and tokens go to the SDK. Every test relies on the class rule's stub server, which
 * serves APP_ID for the whole class.
 */
package com.brisaria.ccrm.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingService
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class AppTest {
    companion object {
        /**
         * JUnit needs a public static field for a class rule, so one server starts before the
         * first test and stops after the last.
         */
        @ClassRule
        @JvmField
        val backend = Backend()
    }

    /**
     * A getter, because Robolectric gives each test a fresh application and a cached manager would
     * belong to an earlier one.
     */
    private val notificationManager get() = application().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Test
    fun startInitialisesTheSdkWithTheAppIdFromConfigAndMakesTheSoundChannel() {
        assertEquals(APP_ID, (application() as App).remoteConfig)
        val config = gd.c_2.a_5.config!!
        assertEquals(APP_ID, config.appId)
        assertEquals(ta.a_2.DATA_CENTER_4, config.dataCenter)
        assertEquals(R.drawable.ic_launcher, config.notificationConfig!!.smallIcon)
        assertEquals(APP_ID, sdk().instanceMeta.instanceId)
        val channel = notificationManager.getNotificationChannel("sound")
        assertEquals("android.resource://com.brisaria.ccrm.app/${R.raw.auth_sound}", channel.sound.toString())
    }

    @Test
    fun withoutAnAppIdTheSdkIsNotStarted() {
        // Captured first so the final assertion can show that neither of the two extra starts
        // replaced the instance that is already running.
        val started = gd.c_2.a_5.sdkInstance
        val url = System.getProperty("app.config.url")
        try {
            // Nothing listens on port 1 of the loopback address, so the config fetch fails at once
            // and the app id falls back to "NA".
            System.setProperty("app.config.url", "http://127.0.0.1:1/down")
            assertEquals("NA", startApp().remoteConfig)
            // A server started with an empty app id gives a reachable config with nothing usable
            // in it, and that also ends in "NA".
            val emptyPb = StubServer("", null).start()
            assertEquals("NA", startApp().remoteConfig)
            emptyPb.stop()
        } finally {
            // Restored so that later tests in the same JVM reach the class's stub server again.
            System.setProperty("app.config.url", url)
        }
        assertSame(started, gd.c_2.a_5.sdkInstance)
    }

    @Test
    fun parseConfigResponseTrimsPbByEncryptionLengthElse25() {
        // Wraps the value as the extendedAttribute entry, next to an unrelated domain value, in a
        // minimal 200 response so that only the trimming is tested.
        fun parse(value: String) = App().parseConfigResponse(
            Response.Builder().request(Request.Builder().url("http://127.0.0.1/").build()).protocol(Protocol.HTTP_1_1)
                .code(200).message("OK")
                .body("""{"features": [{"domainValues": [{"name": "other", "value": {}}, {"name": "extendedAttribute", "value": $value}]}]}""".toResponseBody())
                .build(),
        )
        val padding = "p".repeat(25)
        // With encryptionLength 2, two characters come off each end: "12ABC34" becomes "ABC".
        assertEquals("ABC", parse("""{"pb": "12ABC34", "encryptionLength": 2}"""))
        // Without encryptionLength, 25 characters come off each end, so 25 + 5 + 25 = 55
        // characters leave "APPID".
        assertEquals("APPID", parse("""{"pb": "${padding}APPID$padding"}"""))
        // No pb gives null. The same holds for "123", whose 3 characters cannot lose 2 from each
        // end.
        assertNull(parse("""{"encryptionLength": 2}"""))
        assertNull(parse("""{"pb": "123", "encryptionLength": 2}"""))
    }

    @Test
    fun pushesGoToTheSdkOrToFlutterAndTokensToTheSdk() {
        val service = Robolectric.setupService(CustomFirebase::class.java)
        fun push(vararg data: Pair<String, String>) =
            service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))

        // A push flagged sdk_push is drawn by the SDK as a notification with the given title.
        push("sdk_push" to "1", "title" to "Order", "message" to "Your order is ready")
        val notifications = shadowOf(notificationManager).allNotifications
        assertEquals("Order", notifications.single().extras.getString(Notification.EXTRA_TITLE))

        // A silent SDK push adds no notification and stores one SILENT_PUSH event instead.
        push("sdk_push" to "1", "sdk_silent" to "true")
        assertEquals(1, shadowOf(notificationManager).allNotifications.size)
        assertEquals(1, storedEvents("SILENT_PUSH").size)

        val flutterBefore = FlutterFirebaseMessagingService.received.size
        // Without sdk_push the message goes on to the Flutter plugin's service, whose received
        // list grows by exactly one.
        push("title" to "Not from the SDK")
        assertEquals(flutterBefore + 1, FlutterFirebaseMessagingService.received.size)

        // The new token reads back unchanged as the push token.
        service.onNewToken("token-1")
        assertEquals("token-1", dd.a_2.b.a().pushToken)
    }
}
