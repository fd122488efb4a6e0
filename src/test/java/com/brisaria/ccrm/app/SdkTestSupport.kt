/*
 * Shared support for the in-app and SDK tests. One temp file holds the campaign JSON that each
 * class's stub server serves, and string builders compose that JSON. Accessors reach the SDK
 * instance started by the test's App and that instance's in-app controller, repository and cache.
 * These are getters, so every use reads the current instance. settle waits out background and
 * main-thread work, and storedEvents reads the events queued for upload.
 */
package com.brisaria.ccrm.app

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import app.inapp.SdkServiceProvider
import core.SdkInstance
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import xa.StorageProvider

/**
 * The app id the stub server hands out, which the started SDK is expected to carry.
 */
const val APP_ID = "TESTAPPID001"

/** The campaigns that the stub server answers with; tests write them before the first activity starts. */
val campaignsFile: File = File.createTempFile("campaigns", ".json").apply { writeText("[]") }

/** The stub server for a test class, with APP_ID and campaignsFile. */
class Backend : ExternalResource() {
    /**
     * Set in before; reading it before the rule has run throws.
     */
    lateinit var server: StubServer

    override fun before() {
        server = StubServer(APP_ID, campaignsFile).start()
    }

    override fun after() = server.stop()
}

/**
 * joinToString separates entries with ", ", which makes a JSON array; with no arguments it writes
 * "[]".
 */
fun campaigns(vararg campaigns: String) = campaignsFile.writeText("[${campaigns.joinToString()}]")

/** A native payload with a text, a button (widget id 2) and a close widget. */
const val WIDGETS = """{"widgets": [{"id": 1, "type": "text", "content": "Hello"}, {"id": 2, "type": "button", "content": "Go"}, {"type": "close"}]}"""
/**
 * These begin with a comma because campaign appends them directly after expiry_time inside its
 * object.
 */
const val NUDGE = """, "template_type": "NON_INTRUSIVE", "position": "BOTTOM""""
const val SELF_HANDLED = """, "inapp_type": "SELF_HANDLED""""

/** A general campaign unless extra (more fields) says otherwise. */
fun campaign(id: String, extra: String = "", payload: String = WIDGETS, expiry: Long = 4102444800) =
    """{"campaign_id": "$id", "campaign_name": "$id", "expiry_time": $expiry$extra, "payload": $payload}"""

/**
 * Robolectric's application for the current test, which is replaced for every test.
 */
fun application(): Application = RuntimeEnvironment.getApplication()

/** The instance that this test's App started. */
fun sdk(): SdkInstance = gd.c_2.a_5.sdkInstance!!

/** The in-app services of that instance. */
internal val controller get() = SdkServiceProvider.getControllerForInstance(sdk())
internal val repository get() = SdkServiceProvider.getRepository(application(), sdk())
internal val cache get() = SdkServiceProvider.getCache(sdk())

/** Lets the task handler and the main looper run until both are quiet. */
fun settle(sdkInstance: SdkInstance = sdk()) = repeat(6) {
    val latch = CountDownLatch(1)
    sdkInstance.taskHandler.submit { latch.countDown() }
    latch.await(10, TimeUnit.SECONDS)
    shadowOf(Looper.getMainLooper()).idle()
}

/** The events stored for upload under this name, each as its payload. */
fun storedEvents(name: String, sdkInstance: SdkInstance = sdk()): List<JSONObject> {
    val events = StorageProvider.getRepository(application(), sdkInstance).getEvents()
    // Keeps the stored order, selects by event name and returns each payload object.
    return (0 until events.length()).map { events.getJSONObject(it) }.filter { it.getString("name") == name }.map { it.getJSONObject("payload") }
}

/** A second App, created and started as Android would, with the settings as they are now. */
fun startApp(): App = App().also {
    // attachBaseContext is protected, so it is called through reflection to give the new App a
    // base context before onCreate, as the system would.
    ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
        .apply { isAccessible = true }
        .invoke(it, application().baseContext)
    it.onCreate()
}
