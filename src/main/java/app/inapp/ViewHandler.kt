/*
 * Builds in-app views in code and adds them over the current activity's content view. Nudges sit
 * at the top or bottom, and other in-apps are centred. Showing records the campaign with the
 * controller. Removal goes through removeInApp by container id, whether it comes from a close
 * button or the dismiss timer, and the event tracker and lifecycle listeners are told.
 */
package app.inapp

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import configmeta.InAppConfigMeta
import core.SdkInstance
import inappdata.CampaignData
import models.LifecycleType
import payloads.CampaignPayload
import payloads.HtmlCampaignPayload
import payloads.NativeCampaignPayload
import positions.InAppPosition
import repository.VisibleCampaigns
import utils.postOnMainThread

/**
 * Puts in-apps on the current activity and takes them off.
 */
internal class ViewHandler(private val sdkInstance: SdkInstance) {
    private val tag = "InApp_ViewHandler"

    /**
     * Shows a native or HTML payload on the main thread: one general in-app at a time, each nudge
     * once, and nothing while the app is in the background.
     */
    fun showInApp(payload: CampaignPayload) = postOnMainThread {
        val activity = InAppModuleManager.getActivity()
        val content = activity?.findViewById<ViewGroup>(android.R.id.content)
        val isVisible =
            if (payload.templateType == "NON_INTRUSIVE") VisibleCampaigns.visibleNudges.any { it.campaignId == payload.campaignId }
            else VisibleCampaigns.currentInApp != null
        if (activity == null || content == null || isVisible || !SdkServiceProvider.getCache(sdkInstance).isShowInAppEnabled) {
            sdkInstance.logger.log { "$tag showInApp() : cannot show ${payload.campaignId} now" }
            return@postOnMainThread
        }
        val configMeta = InAppConfigMeta(sdkInstance.instanceMeta.instanceId, payload)
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // The container id is how removeInApp finds this view again with findViewById.
            id = configMeta.containerId
            setBackgroundColor(Color.WHITE)
        }
        when (payload) {
            is NativeCampaignPayload -> addWidgets(activity, container, payload, configMeta)
            is HtmlCampaignPayload -> {
                container.addView(WebView(activity).apply { loadDataWithBaseURL(null, payload.html, "text/html", "utf-8", null) })
                container.addView(closeButton(activity, configMeta, "Close"))
            }
            else -> return@postOnMainThread
        }
        // Only native nudges follow their position; for example, a native nudge at TOP gets
        // Gravity.TOP, while an HTML nudge or a pop-up is centred.
        val gravity = when {
            payload !is NativeCampaignPayload || payload.templateType != "NON_INTRUSIVE" -> Gravity.CENTER
            payload.position == InAppPosition.TOP -> Gravity.TOP
            else -> Gravity.BOTTOM
        }
        // Full width and wrapped height, on top of the activity's existing content.
        content.addView(
            container,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity),
        )
        // Reported after the view is attached, so the campaign counts as shown only when it is
        // really on screen.
        SdkServiceProvider.getControllerForInstance(sdkInstance).onInAppShown(activity, payload)
        if (payload.dismissInterval > 0) {
            container.postDelayed({
                // removeInApp is false if the view is already gone, for example closed by hand, so
                // the timer reports nothing twice.
                if (removeInApp(activity, configMeta)) onInAppRemoved(activity.applicationContext, sdkInstance, configMeta, "timer")
            }, payload.dismissInterval * 1000)
        }
    }

    /**
     * Takes the in-app off the current activity; false when it is not there.
     */
    fun removeInApp(context: Context, inAppConfigMeta: InAppConfigMeta): Boolean {
        // The visible-campaign record is dropped even when the view cannot be found.
        VisibleCampaigns.remove(inAppConfigMeta.campaignId)
        // Searches the current activity, which may differ from the one the view was added to.
        val view = InAppModuleManager.getActivity()?.findViewById<View>(inAppConfigMeta.containerId) ?: return false
        (view.parent as ViewGroup).removeView(view)
        return true
    }

    private fun addWidgets(activity: Activity, container: LinearLayout, payload: NativeCampaignPayload, configMeta: InAppConfigMeta) {
        val campaignData = CampaignData(payload.campaignId, payload.campaignName, payload.campaignContext)
        for (index in 0 until payload.widgets.length()) {
            val widget = payload.widgets.getJSONObject(index)
            // Widgets of an unknown type are skipped by continue and add no view.
            val view = when (widget.optString("type")) {
                "text" -> TextView(activity).apply { text = widget.optString("content") }
                "button" -> Button(activity).apply {
                    text = widget.optString("content")
                    setOnClickListener {
                        // opt gives null when the widget has no id.
                        InAppEventTracker.trackClick(activity.applicationContext, sdkInstance, campaignData, widget.opt("id"))
                    }
                }
                "close" -> closeButton(activity, configMeta, widget.optString("content", "Close"))
                else -> continue
            }
            container.addView(view)
        }
    }

    private fun closeButton(activity: Activity, configMeta: InAppConfigMeta, label: String) = Button(activity).apply {
        text = label
        setOnClickListener {
            // Tracking and notification happen only when the view was really removed, so a second
            // tap reports nothing.
            if (removeInApp(activity, configMeta)) {
                InAppEventTracker.trackDismiss(
                    activity.applicationContext,
                    sdkInstance,
                    CampaignData(configMeta.campaignId, configMeta.campaignName, configMeta.campaignContext),
                )
                SdkServiceProvider.getControllerForInstance(sdkInstance).notifyLifecycleChange(configMeta, LifecycleType.DISMISS)
            }
        }
    }
}

/**
 * Reports an in-app that the SDK took off the screen, giving the reason as the event's source.
 */
internal fun onInAppRemoved(context: Context, sdkInstance: SdkInstance, inAppConfigMeta: InAppConfigMeta, reason: String) {
    // The timer path passes "timer" as the reason; the lifecycle listeners get the same DISMISS as
    // a manual close.
    InAppEventTracker.trackAutoDismiss(context, sdkInstance, inAppConfigMeta, reason)
    SdkServiceProvider.getControllerForInstance(sdkInstance).notifyLifecycleChange(inAppConfigMeta, LifecycleType.DISMISS)
}
