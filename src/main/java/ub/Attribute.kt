/*
 * Declares the attribute and event message types: an attribute with its kind, a stored name with a
 * string value, and a named JSON payload.
 */
package ub

import org.json.JSONObject

enum class AttributeType { DEVICE, USER }

data class Attribute(val name: String, val value: Any?, val type: AttributeType)

data class AttributeEntry(val name: String, val value: String)

class EventMessage(val name: String, val payload: JSONObject)
