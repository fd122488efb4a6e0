/*
 * Reads campaign fields from the backend JSON once, at construction, with defaults for optional
 * keys. The jobs, evaluator and view code read only this parsed metadata, except for the payload
 * content, which payloadOf takes from the raw JSON.
 */
package campaigns

import org.json.JSONArray
import org.json.JSONObject
import positions.InAppPosition

/**
 * A campaign as the SDK backend sends it, kept as its JSON.
 */
class InAppCampaign(val json: JSONObject) {
    val campaignMeta = CampaignMeta(json)
}

class CampaignMeta(json: JSONObject) {
    /**
     * getString and getLong throw JSONException when campaign_id or expiry_time is missing, so
     * such a campaign cannot be built.
     */
    val campaignId: String = json.getString("campaign_id")
    val campaignName: String = json.optString("campaign_name")

    /** NATIVE, HTML or SELF_HANDLED. */
    val inAppType: String = json.optString("inapp_type", "NATIVE")

    /** NON_INTRUSIVE marks a nudge. */
    val templateType: String = json.optString("template_type", "POP_UP")

    /** In seconds. */
    val expiryTime: Long = json.getLong("expiry_time")

    /** In seconds; 0 stays until closed. */
    val dismissInterval: Long = json.optLong("dismiss_interval")
    /**
     * valueOf throws IllegalArgumentException for a position name that InAppPosition does not
     * define.
     */
    val position = InAppPosition.valueOf(json.optString("position", "BOTTOM"))
    /**
     * An absent array gives an empty set, which the evaluator treats as supporting every
     * orientation.
     */
    val supportedOrientations = json.optJSONArray("orientations").toStringSet()
    val campaignContext: JSONObject? = json.optJSONObject("campaign_context")
    /**
     * A missing display_control gives a delay of 0 and null contexts, so the campaign shows at
     * once in any context.
     */
    val displayControl = DisplayControl(json.optJSONObject("display_control") ?: JSONObject())
    val trigger = json.optJSONObject("trigger")?.let { Trigger(it) }

    val isNudge get() = templateType == "NON_INTRUSIVE"
    val isSelfHandled get() = inAppType == "SELF_HANDLED"
}

class DisplayControl(json: JSONObject) {
    /** In seconds. */
    val delay = json.optLong("delay")
    val rules = Rules(json.optJSONObject("rules") ?: JSONObject())
}

class Rules(json: JSONObject) {
    /**
     * Stays null when the key is absent; null and an empty set both let the campaign show in any
     * context.
     */
    val contexts: Set<String>? = json.optJSONArray("contexts")?.toStringSet()
}

class Trigger(private val json: JSONObject) {
    fun toJson() = json
}

private fun JSONArray?.toStringSet(): Set<String> =
    if (this == null) emptySet() else (0 until length()).map { getString(it) }.toSet()
