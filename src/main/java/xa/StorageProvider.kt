/*
 * Opens an instance's core storage in its own preferences file. That storage keeps the last sent
 * value of each attribute and a growing list of events. The validator compares against the stored
 * entry to decide whether an attribute value must be sent again.
 */
package xa

import android.content.Context
import android.content.SharedPreferences
import core.SdkInstance
import org.json.JSONArray
import org.json.JSONObject
import ub.AttributeEntry
import ub.EventMessage
import utils.currentMillis

object StorageProvider {
    /**
     * Returns a new repository on each call, so repositories share data only through the
     * preferences file.
     */
    fun getRepository(context: Context, sdkInstance: SdkInstance) =
        CoreRepository(context.getSharedPreferences("sdk_core_${sdkInstance.instanceMeta.instanceId}", Context.MODE_PRIVATE))
}

/**
 * The core's storage of one instance: the device attributes last sent, and the events kept for upload.
 */
class CoreRepository(private val preferences: SharedPreferences) {

    fun getAttribute(name: String) = preferences.getString("attribute_$name", null)?.let { AttributeEntry(name, it) }

    fun saveAttribute(entry: AttributeEntry) {
        preferences.edit().putString("attribute_${entry.name}", entry.value).apply()
    }

    /**
     * getSharedPreferences returns the same object for the same name, so this lock is shared
     * across repositories. The read, append and write happen together, and two adds cannot both
     * read the same list and lose an event.
     */
    fun addEvent(eventMessage: EventMessage) = synchronized(preferences) {
        // The time is taken when the event is stored.
        val event = JSONObject().put("name", eventMessage.name).put("payload", eventMessage.payload).put("time", currentMillis())
        preferences.edit().putString("events", getEvents().put(event).toString()).apply()
    }

    fun getEvents() = JSONArray(preferences.getString("events", "[]"))
}

class AttributeValidator {
    /**
     * True when the cache is ignored, when nothing was sent before, or when the value changed.
     */
    fun shouldTrack(currentAttribute: AttributeEntry, lastTrackedAttribute: AttributeEntry?, shouldIgnoreCache: Boolean) =
        shouldIgnoreCache || lastTrackedAttribute == null || lastTrackedAttribute.value != currentAttribute.value
}
