/*
 * Turns a tracked event into an event message for one SDK instance, then lets that instance's
 * triggered in-app handler react to the same event. Nothing happens for an unknown instance id or
 * while the SDK is disabled for the instance.
 */
package analytics

import android.content.Context
import app.inapp.SdkServiceProvider
import core.Event
import core.Properties
import core.SdkInstance
import db.SdkUtils
import org.json.JSONObject
import ub.EventMessage

object AnalyticsHelper {

    /**
     * Records the event for the instance with this id and hands it to the in-app trigger handler.
     */
    fun trackEvent(context: Context, eventName: String, properties: Properties, instanceId: String) {
        val sdkInstance = SdkInstance.getInstance(instanceId) ?: return
        if (!SdkUtils.isSdkEnabled(context, sdkInstance)) return
        // The same attributes object feeds both the message payload and the trigger Event, so both
        // see identical attributes.
        val attributes = JSONObject(properties.attributes)
        val payload = JSONObject().put("attributes", attributes).put("non_interactive", !properties.isInteractive)
        SdkUtils.sendEventMessage(context, EventMessage(eventName, payload), sdkInstance)
        SdkServiceProvider.getCampaignHandler(context, sdkInstance)
            .showTriggeredInAppIfPossible(Event(eventName, attributes))
    }
}
