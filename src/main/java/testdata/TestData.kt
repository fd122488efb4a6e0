/*
 * Holds the test in-app session's meta, the campaign data kept for it, and each event recorded
 * during it; an event is timestamped in milliseconds when created unless a time is given.
 */
package testdata

import org.json.JSONObject
import utils.currentMillis

data class TestInAppMeta(val campaignId: String, val campaignAttributes: JSONObject, val startTime: Long, val headers: JSONObject)

data class TestInAppCampaignData(val campaignId: String, val headers: JSONObject)

data class TestInAppEvent(val type: String, val attributes: JSONObject = JSONObject(), val time: Long = currentMillis())
