package core.device

import android.content.Context
import core.SdkInstance
import db.SdkUtils
import org.json.JSONObject
import ub.Attribute
import ub.AttributeEntry
import ub.AttributeType
import ub.EventMessage
import xa.AttributeValidator
import xa.StorageProvider

class DeviceAttributeHandler(private val sdkInstance: SdkInstance) {

    private val tag = "Core_DeviceAttributeHandler"

    /**
     * Public API for tracking Device attributes.
     *
     * @param context is the context of executing activity or application
     * @param attribute name-value pair which needs to be sent upstream
     * @param shouldIgnoreCache if true, attribute will be sent upstream even if it has already been sent.
     *
     * **Threading model**
     * - DeviceAttributeHandler#trackDeviceAttribute() is executed on caller thread
     *
     */
    fun trackDeviceAttribute(
        context: Context,
        attribute: Attribute,
        shouldIgnoreCache: Boolean
    ) {
        try {
            sdkInstance.logger.log {
                "$tag trackDeviceAttribute() : Attribute: $attribute, shouldIgnore cached value: $shouldIgnoreCache"
            }

            if (!SdkUtils.isSdkEnabled(context, sdkInstance)) {
                return
            }

            if (attribute.type != AttributeType.DEVICE) {
                return
            }

            if (!isSupportedValue(attribute.value)) {
                return
            }

            val currentAttribute =
                AttributeEntry(attribute.name, attribute.value.toString())

            val repository = StorageProvider.getRepository(context, sdkInstance)
            val lastTrackedAttribute = repository.getAttribute(currentAttribute.name)
            val shouldTrackAttribute =
                AttributeValidator().shouldTrack(
                    currentAttribute,
                    lastTrackedAttribute,
                    shouldIgnoreCache
                )

            if (!shouldTrackAttribute) {
                sdkInstance.logger.log {
                    "$tag trackDeviceAttribute() : Device attribute already sent once will not be sent again."
                }
                return
            }

            sdkInstance.logger.log {
                "$tag trackDeviceAttribute() : Device attribute will be sent to server"
            }
            val devicePayload = JSONObject()
            devicePayload.put(attribute.name, attribute.value)

            val eventMessage =
                EventMessage("EVENT_ACTION_DEVICE_ATTRIBUTE", devicePayload)
            SdkUtils.sendEventMessage(context, eventMessage, sdkInstance)
            repository.saveAttribute(currentAttribute)
        } catch (t: Throwable) {
            sdkInstance.logger.print(1, t) {
                "$tag trackDeviceAttribute() : "
            }
        }
    }

    private fun isSupportedValue(attributeValue: Any?): Boolean {
        return (attributeValue is String
            || attributeValue is Int
            || attributeValue is Long
            || attributeValue is Double
            || attributeValue is Float
            || attributeValue is Boolean)
    }
}
