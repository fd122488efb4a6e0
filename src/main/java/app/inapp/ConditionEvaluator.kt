/*
 * Decides whether a campaign may be shown now, from its expiry, the current in-app contexts and
 * the device orientation. It also answers sync-timing and screen-orientation questions from cached
 * state. Jobs builds one evaluator per pass and keeps only campaigns whose status is SUCCESS.
 */
package app.inapp

import android.app.Activity
import android.content.res.Configuration
import campaigns.InAppCampaign
import core.SdkInstance
import models.EvaluationStatusCode
import payloads.CampaignPayload
import utils.currentSeconds

/**
 * The screen and orientation that in-apps were last shown in; canShowInAppInOrientation compares
 * the current screen against it.
 */
data class ScreenData(val screenName: String?, val screenOrientation: Int)

internal class ConditionEvaluator(private val sdkInstance: SdkInstance) {

    /**
     * A sync is required until one completes, and after that once the interval has passed.
     */
    fun isSyncRequired(lastSyncTime: Long, currentTime: Long, syncInterval: Long, isSyncCompleted: Boolean) =
        !isSyncCompleted || lastSyncTime + syncInterval < currentTime

    /**
     * On the screen of lastScreenData, only the orientation recorded there may show in-apps.
     */
    fun canShowInAppInOrientation(lastScreenData: ScreenData?, currentScreenName: String?, currentOrientation: Int) =
        lastScreenData == null || lastScreenData.screenName != currentScreenName ||
            lastScreenData.screenOrientation == currentOrientation

    /**
     * Checks expiry, the in-app context and, when an orientation is known, the supported
     * orientations. A campaign that names no orientation supports all.
     */
    fun evaluateCampaign(campaign: InAppCampaign, inAppContext: Set<String>, orientation: Int?): EvaluationStatusCode {
        val campaignMeta = campaign.campaignMeta
        // Any value other than landscape maps to PORTRAIT, including an undefined orientation.
        val orientationName = if (orientation == Configuration.ORIENTATION_LANDSCAPE) "LANDSCAPE" else "PORTRAIT"
        // The first failing check decides the status, so an expired campaign reports EXPIRY even
        // when its contexts would also mismatch.
        return when {
            campaignMeta.expiryTime < currentSeconds() -> EvaluationStatusCode.EXPIRY
            !canShowInAppForContexts(sdkInstance, inAppContext, campaignMeta.displayControl.rules.contexts) ->
                EvaluationStatusCode.CONTEXT_MISMATCH
            // With supported orientations {"PORTRAIT"} and a landscape device, the result is
            // ORIENTATION_NOT_SUPPORTED. With a null orientation, meaning no current activity,
            // this check is skipped.
            orientation != null && campaignMeta.supportedOrientations.isNotEmpty() &&
                orientationName !in campaignMeta.supportedOrientations -> EvaluationStatusCode.ORIENTATION_NOT_SUPPORTED
            else -> EvaluationStatusCode.SUCCESS
        }
    }
}

/**
 * A campaign without contexts can always show; one with contexts only while one of them is current.
 */
internal fun canShowInAppForContexts(sdkInstance: SdkInstance, inAppContext: Set<String>, campaignContexts: Set<String>?): Boolean {
    // Campaign contexts {"cart"} against current {"home", "cart"} gives true, and {"cart"} against
    // {"home"} gives false. Null and empty both count as no contexts.
    val canShow = campaignContexts.isNullOrEmpty() || campaignContexts.any { it in inAppContext }
    sdkInstance.logger.log { "InApp_ConditionEvaluator canShowInAppForContexts() : $campaignContexts in $inAppContext: $canShow" }
    return canShow
}

internal fun getCurrentOrientation(activity: Activity) = activity.resources.configuration.orientation

/**
 * Masking with Int.MAX_VALUE clears the sign bit, so the result is never negative; a hash code of
 * -1 becomes Int.MAX_VALUE.
 */
internal fun getContainerId(payload: CampaignPayload) = payload.campaignId.hashCode() and Int.MAX_VALUE
