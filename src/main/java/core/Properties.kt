/*
 * Collects an event's attributes and its interactive flag through chained setters, and pairs an
 * event name with its attributes as JSON.
 */
package core

import org.json.JSONObject

/**
 * Attributes of a tracked event.
 */
class Properties {
    val attributes = mutableMapOf<String, Any?>()

    var isInteractive = true
        private set

    /**
     * Overwrites any earlier value under the same name and returns this for chaining.
     */
    fun addAttribute(name: String, value: Any?): Properties {
        attributes[name] = value
        return this
    }

    fun setNonInteractive(): Properties {
        isInteractive = false
        return this
    }
}

data class Event(val name: String, val attributes: JSONObject)
