/*
 * Keeps one instance's in-app data in a private preferences file and talks to the backend through
 * post. Every network call goes through post, which refuses when the SDK is disabled. fetchMeta
 * pulls the campaigns and sync interval and saves them, and each save or reset also refreshes the
 * cache's trigger list so memory matches storage. Stats pile up through saveStats and leave only
 * when uploadStats posts them, both under one lock.
 */
package repository

import android.content.Context
import app.inapp.SdkServiceProvider
import campaigns.InAppCampaign
import core.SdkInstance
import db.SdkUtils
import exceptions.NetworkRequestDisabledException
import exceptions.NetworkRequestFailedException
import java.io.IOException
import models.CampaignState
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import testdata.TestInAppCampaignData
import testdata.TestInAppEvent
import testdata.TestInAppMeta
import utils.currentMillis
import utils.currentSeconds

/**
 * The in-app data of one SDK instance: campaigns fetched from the SDK backend, kept in
 * SharedPreferences as JSON, with the sync times, campaign states, delivery stats and the test
 * in-app session. The backend's base URL is the system property inapp.backend.url.
 */
internal class InAppRepository(private val context: Context, private val sdkInstance: SdkInstance) {
    /**
     * One preferences file per instance id; campaigns, sync times, states, stats and the test meta
     * all live in it under separate keys.
     */
    private val preferences = context.getSharedPreferences("inapp_${sdkInstance.instanceMeta.instanceId}", Context.MODE_PRIVATE)
    private val client = OkHttpClient()

    /**
     * Fetches the campaigns from the backend and stores them in place of the old ones.
     */
    fun fetchMeta(deviceType: String, hasPushPermission: Boolean) {
        // The test campaign id is null when no test session is cached, and JSONObject.put with a
        // null value removes the key, so the field is then left out.
        val request = JSONObject()
            .put("device_type", deviceType)
            .put("push_opt_in", hasPushPermission)
            .put("test_campaign_id", SdkServiceProvider.getCache(sdkInstance).testInAppMeta?.campaignId)
        // Throws when the SDK is disabled or the request fails, and then nothing below runs, so
        // the stored campaigns and interval stay as they were.
        val response = post("/v1/inapp/meta", request)
        // A response without sync_interval stores the 900-second default.
        preferences.edit().putLong("sync_interval", response.optLong("sync_interval", DEFAULT_SYNC_INTERVAL)).apply()
        saveCampaigns(response.getJSONArray("campaigns").let { array -> (0 until array.length()).map { InAppCampaign(array.getJSONObject(it)) } })
        val cache = SdkServiceProvider.getCache(sdkInstance)
        // The test campaign data is updated only when the fetched set contains the test campaign.
        cache.testInAppMeta?.takeIf { getCampaignById(it.campaignId) != null }?.let {
            cache.updateTestInAppCampaignData(TestInAppCampaignData(it.campaignId, it.headers))
        }
    }

    fun getCampaigns(): List<InAppCampaign> {
        // Parsed again from storage on every call, so each lookup below reads and parses the whole
        // list.
        val campaigns = JSONArray(preferences.getString("campaigns", "[]"))
        return (0 until campaigns.length()).map { InAppCampaign(campaigns.getJSONObject(it)) }
    }

    fun getCampaignById(campaignId: String) = getCampaigns().firstOrNull { it.campaignMeta.campaignId == campaignId }

    /**
     * expiryTime is compared in seconds here, and a campaign expiring in the current second is
     * kept.
     */
    fun deleteExpiredCampaigns() = saveCampaigns(getCampaigns().filter { it.campaignMeta.expiryTime >= currentSeconds() })

    fun getLastSyncTime() = preferences.getLong("last_sync_time", 0)

    /**
     * Stored in seconds, the same unit as the sync interval.
     */
    fun updateLastSyncTime() = preferences.edit().putLong("last_sync_time", currentSeconds()).apply()

    /** In seconds. */
    fun getSyncInterval() = preferences.getLong("sync_interval", DEFAULT_SYNC_INTERVAL)

    fun isModuleEnabled() = SdkUtils.isSdkEnabled(context, sdkInstance)

    fun updateCampaignState(campaignId: String, state: CampaignState) {
        // The count grows by one on every update, whatever the state: no stored state gives 1, and
        // a stored count of 3 gives 4.
        val shownCount = getCampaignState(campaignId)?.optInt("count") ?: 0
        // The time is stored in milliseconds, unlike the sync time.
        val campaignState = JSONObject().put("state", state.name).put("count", shownCount + 1).put("time", currentMillis())
        preferences.edit().putString("state_$campaignId", campaignState.toString()).apply()
    }

    fun getCampaignState(campaignId: String) = preferences.getString("state_$campaignId", null)?.let { JSONObject(it) }

    fun storeTestInAppMeta(testInAppMeta: String) = preferences.edit().putString("test_inapp_meta", testInAppMeta).apply()

    fun getTestInAppMeta(): TestInAppMeta? {
        // No stored meta gives null, and stored JSON missing any of the four keys throws.
        val json = JSONObject(preferences.getString("test_inapp_meta", null) ?: return null)
        return TestInAppMeta(json.getString("campaign_id"), json.getJSONObject("attributes"), json.getLong("start_time"), json.getJSONObject("headers"))
    }

    fun deleteTestInAppMeta() = preferences.edit().remove("test_inapp_meta").apply()

    /**
     * Synchronized on the preferences object, as uploadStats is, so new stats cannot be appended
     * between an upload reading them and removing them.
     */
    fun saveStats(stats: List<JSONObject>) = synchronized(preferences) {
        val stored = getStats()
        stats.forEach { stored.put(it) }
        preferences.edit().putString("stats", stored.toString()).apply()
    }

    fun getStats() = JSONArray(preferences.getString("stats", "[]"))

    /**
     * Sends the stored stats, and the events of a test in-app session, to the backend; the stats
     * sent are then dropped. False when nothing could be sent.
     */
    fun uploadStats(testInAppMeta: TestInAppMeta?, testInAppEvents: List<TestInAppEvent>): Boolean = synchronized(preferences) {
        val stats = getStats()
        // Nothing to send counts as success, and no request is made.
        if (stats.length() == 0 && testInAppEvents.isEmpty()) return true
        val request = JSONObject().put("stats", stats)
        // Test events are sent only together with a test meta; without one, any events passed in
        // are left out.
        if (testInAppMeta != null) {
            val events = JSONArray()
            testInAppEvents.forEach { events.put(JSONObject().put("type", it.type).put("attributes", it.attributes).put("time", it.time)) }
            request.put("test_inapp", JSONObject().put("campaign_id", testInAppMeta.campaignId).put("events", events))
        }
        try {
            post("/v1/inapp/stats", request)
        } catch (e: Exception) {
            sdkInstance.logger.logException(1, e) { "InApp_InAppRepository uploadStats() : " }
            return false
        }
        // Removed only after a successful post, so a failed upload loses no stats.
        preferences.edit().remove("stats").apply()
        return true
    }

    /** Drops the user's campaigns, states and sync time; stats stay for upload. */
    fun onLogout(context: Context) = resetData(context)

    fun resetData(context: Context) {
        // Stats and the test meta are kept, and the campaign list becomes an empty array rather
        // than being removed.
        val editor = preferences.edit().putString("campaigns", "[]").remove("last_sync_time")
        // All keys are read to find every campaign state, because their names contain the campaign
        // ids.
        preferences.all.keys.filter { it.startsWith("state_") }.forEach { editor.remove(it) }
        editor.apply()
        // The in-memory trigger list is emptied as well, so it matches the stored campaigns.
        SdkServiceProvider.getCache(sdkInstance).triggerCampaigns = emptyList()
    }

    fun clearData() {
        // Removes every key, stats included, unlike resetData.
        preferences.edit().clear().apply()
        SdkServiceProvider.getCache(sdkInstance).triggerCampaigns = emptyList()
    }

    private fun saveCampaigns(campaigns: List<InAppCampaign>) {
        val array = JSONArray()
        campaigns.forEach { array.put(it.json) }
        preferences.edit().putString("campaigns", array.toString()).apply()
        // Only campaigns with a trigger go into the cache's trigger list; the stored list keeps
        // all of them.
        SdkServiceProvider.getCache(sdkInstance).triggerCampaigns = campaigns.filter { it.campaignMeta.trigger != null }
    }

    private fun post(path: String, body: JSONObject): JSONObject {
        // Checked before any request is built, so a disabled SDK never reaches the network.
        if (!SdkUtils.isSdkEnabled(context, sdkInstance)) throw NetworkRequestDisabledException("SDK disabled")
        // The instance id is sent as app_id; put changes the caller's JSON object itself.
        body.put("app_id", sdkInstance.instanceMeta.instanceId)
        val request = Request.Builder()
            .url(System.getProperty("inapp.backend.url", DEFAULT_BASE_URL) + path)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        try {
            // use closes the response on every path, including the throws inside the block.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw NetworkRequestFailedException("$path answered ${response.code}")
                // An empty body is read as an empty object.
                return JSONObject(response.body!!.string().ifEmpty { "{}" })
            }
        } catch (e: IOException) {
            throw NetworkRequestFailedException("$path failed: $e")
        }
    }

    private companion object {
        const val DEFAULT_BASE_URL = "https://sdk-04.backend.example"
        /**
         * In seconds, so 900 is fifteen minutes.
         */
        const val DEFAULT_SYNC_INTERVAL = 900L
    }
}
