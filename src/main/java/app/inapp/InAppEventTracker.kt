/*
 * Records analytics events for an in-app campaign being shown, clicked, dismissed or
 * auto-dismissed. Each method builds a Properties payload, fills in the campaign id, name and
 * context through CampaignPayloadUtils.addCampaignAttributes, and passes it to
 * AnalyticsHelper.trackEvent with a fixed event name and the instance id of the given SdkInstance.
 * The object holds no state, so the methods can be called in any order.
 */
package app.inapp

import android.content.Context
import inappdata.CampaignData
import configmeta.InAppConfigMeta
import core.Properties
import core.SdkInstance
import analytics.AnalyticsHelper

/**
 * Helper class for tracking data about in-app campaign.
 */
internal object InAppEventTracker {

    /**
     * Takes the campaign attributes from InAppConfigMeta rather than CampaignData and records
     * dismissReason under the "source" key.
     */
    fun trackAutoDismiss(
        context: Context,
        sdkInstance: SdkInstance,
        inAppConfigMeta: InAppConfigMeta,
        dismissReason: String
    ) {
        val payload = Properties().apply {
            CampaignPayloadUtils.addCampaignAttributes(
                this,
                inAppConfigMeta.campaignId,
                inAppConfigMeta.campaignName,
                inAppConfigMeta.campaignContext
            )
            addAttribute(
                "source",
                dismissReason
            )
            // Auto-dismiss and shown payloads are marked non-interactive, while click and dismiss
            // payloads are not.
            setNonInteractive()
        }
        AnalyticsHelper.trackEvent(
            context,
            "MOE_IN_APP_AUTO_DISMISS",
            payload,
            sdkInstance.instanceMeta.instanceId
        )
    }

    fun trackClick(
        context: Context,
        sdkInstance: SdkInstance,
        data: CampaignData,
        widgetId: Any?
    ) {
        val payload = Properties().apply {
            CampaignPayloadUtils.addCampaignAttributes(
                this,
                data.campaignId,
                data.campaignName,
                data.campaignContext
            )
            // Only a positive Int or a non-blank String is added. For example, 0, -3, "" and "  "
            // are all left out, and so is a Long such as 5L, because only Int and String are
            // checked.
            if ((widgetId is Int && widgetId > 0) || (widgetId is String && widgetId.isNotBlank())) {
                addAttribute("widget_id", widgetId)
            }
        }

        AnalyticsHelper.trackEvent(
            context,
            "MOE_IN_APP_CLICKED",
            payload,
            sdkInstance.instanceMeta.instanceId
        )
    }

    /**
     * The payload carries only the campaign attributes, with no extra keys and no non-interactive
     * flag.
     */
    fun trackDismiss(
        context: Context,
        sdkInstance: SdkInstance,
        data: CampaignData
    ) {
        val payload = Properties().apply {
            CampaignPayloadUtils.addCampaignAttributes(
                this,
                data.campaignId,
                data.campaignName,
                data.campaignContext
            )
        }
        AnalyticsHelper.trackEvent(
            context,
            "MOE_IN_APP_DISMISSED",
            payload,
            sdkInstance.instanceMeta.instanceId
        )
    }

    fun trackShown(
        context: Context,
        sdkInstance: SdkInstance,
        data: CampaignData
    ) {
        val payload = Properties().apply {
            CampaignPayloadUtils.addCampaignAttributes(
                this,
                data.campaignId,
                data.campaignName,
                data.campaignContext
            )
            setNonInteractive()
        }
        AnalyticsHelper.trackEvent(
            context,
            "MOE_IN_APP_SHOWN",
            payload,
            sdkInstance.instanceMeta.instanceId
        )
    }
}
