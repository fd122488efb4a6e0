/*
 * Copies the fields shared by all campaigns from a campaign's meta into every payload. Subtypes
 * add their own content: native widgets with a position, HTML markup, or self-handled content.
 */
package payloads

import campaigns.CampaignMeta
import org.json.JSONArray

abstract class CampaignPayload(campaignMeta: CampaignMeta) {
    val campaignId = campaignMeta.campaignId
    val campaignName = campaignMeta.campaignName
    val campaignContext = campaignMeta.campaignContext
    val dismissInterval = campaignMeta.dismissInterval
    val inAppType = campaignMeta.inAppType
    val templateType = campaignMeta.templateType
    val supportedOrientations = campaignMeta.supportedOrientations
}

/**
 * widgets: objects with "type" (text, button or close), "content" and "id".
 */
class NativeCampaignPayload(campaignMeta: CampaignMeta, val widgets: JSONArray) : CampaignPayload(campaignMeta) {
    /**
     * Only the native payload carries the position.
     */
    val position = campaignMeta.position
}

class HtmlCampaignPayload(campaignMeta: CampaignMeta, val html: String) : CampaignPayload(campaignMeta)

class SelfHandledCampaignPayload(campaignMeta: CampaignMeta, val content: String) : CampaignPayload(campaignMeta)
