/*
 * Holds the fixed description of one in-app campaign instance on screen. It can be built field by
 * field or from a campaign payload. The payload constructor copies the payload's campaign fields
 * and takes the container id from getContainerId, so every subtype built that way shares those
 * values. The nudge subtype adds its screen position, and the HTML subtype keeps the whole
 * payload.
 */
package configmeta

import app.inapp.getContainerId
import org.json.JSONObject
import payloads.CampaignPayload
import payloads.HtmlCampaignPayload
import positions.InAppPosition

/**
 * What is known of an in-app on screen.
 */
open class InAppConfigMeta(
    val instanceId: String,
    val campaignId: String,
    val containerId: Int,
    val dismissInterval: Long,
    val inAppType: String,
    val templateType: String,
    val campaignName: String,
    val campaignContext: JSONObject?,
    val supportedOrientations: Set<String>,
) {
    /**
     * Copies each campaign field straight from the payload; only the container id is computed,
     * through getContainerId.
     */
    constructor(instanceId: String, payload: CampaignPayload) : this(
        instanceId,
        payload.campaignId,
        getContainerId(payload),
        payload.dismissInterval,
        payload.inAppType,
        payload.templateType,
        payload.campaignName,
        payload.campaignContext,
        payload.supportedOrientations,
    )

    /**
     * Prints only the class name and campaign id, for example NudgeConfigMeta(c1), and leaves out
     * the context JSON.
     */
    override fun toString() = "${javaClass.simpleName}($campaignId)"
}

/**
 * Built field by field, never from a payload, because it takes the position as its own argument.
 */
class NudgeConfigMeta(
    instanceId: String,
    campaignId: String,
    containerId: Int,
    dismissInterval: Long,
    val position: InAppPosition,
    inAppType: String,
    templateType: String,
    campaignName: String,
    campaignContext: JSONObject?,
    supportedOrientations: Set<String>,
) : InAppConfigMeta(instanceId, campaignId, containerId, dismissInterval, inAppType, templateType, campaignName, campaignContext, supportedOrientations)

class HtmlConfigMeta(instanceId: String, val payload: HtmlCampaignPayload) : InAppConfigMeta(instanceId, payload)
