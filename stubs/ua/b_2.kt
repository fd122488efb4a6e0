// Stand-in for the engagement SDK's analytics API (release-build names kept): tracks the event
// through the project's AnalyticsHelper for the instance that the initialiser made.
package ua

import analytics.AnalyticsHelper
import android.content.Context
import core.Properties

class b_2 {
    object a_5 {
        fun r(context: Context, eventName: String, properties: Properties) {
            val sdkInstance = gd.c_2.a_5.sdkInstance ?: return
            AnalyticsHelper.trackEvent(context, eventName, properties, sdkInstance.instanceMeta.instanceId)
        }
    }
}
