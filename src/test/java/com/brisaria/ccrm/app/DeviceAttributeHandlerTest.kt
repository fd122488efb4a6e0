/*
 * Tests which device attributes are stored for upload as EVENT_ACTION_DEVICE_ATTRIBUTE events. An
 * attribute is sent when it is new, when its value changes, or when the cache is ignored, and
 * nothing is sent while the SDK is disabled. track builds a new handler on every call, so
 * remembering what was already sent depends on state outside the handler object.
 */
package com.brisaria.ccrm.app

import com.moengage.core.MoEngage
import core.device.DeviceAttributeHandler
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ub.Attribute
import ub.AttributeType

@RunWith(RobolectricTestRunner::class)
class DeviceAttributeHandlerTest {
    companion object {
        @ClassRule
        @JvmField
        val backend = Backend()
    }

    private fun sent() = storedEvents("EVENT_ACTION_DEVICE_ATTRIBUTE").map { it.toString() }

    private fun track(value: Any?, type: AttributeType = AttributeType.DEVICE, ignoreCache: Boolean = false, name: String = "os") =
        DeviceAttributeHandler(sdk()).trackDeviceAttribute(application(), Attribute(name, value, type), ignoreCache)

    @Test
    fun aDeviceAttributeIsSentOnceThenOnlyWhenItChangesOrTheCacheIsIgnored() {
        // Trace: "15" is sent, the repeat is skipped, 16 is sent as a change, 16 is sent again
        // because the cache is ignored, and rooted is sent as a new name. The USER-typed value and
        // the list value add nothing.
        track("15")
        track("15")
        track(16)
        track(16, ignoreCache = true)
        track(true, name = "rooted")
        track("17", type = AttributeType.USER)
        track(listOf(17))
        assertEquals(listOf("""{"os":"15"}""", """{"os":16}""", """{"os":16}""", """{"rooted":true}"""), sent())
    }

    @Test
    fun nothingIsSentWhileTheSdkIsDisabled() {
        // After this call with app id DISABLED01 and false, tracking stores no event at all.
        gd.c_2.a_5.b(application(), MoEngage.Builder(application(), "DISABLED01", ta.a_2.DATA_CENTER_4), false)
        track("15")
        assertEquals(emptyList<String>(), sent())
    }
}
