/*
 * Tests the two Flutter method channels used by MainActivity. One reports whether automatic date
 * and time is on. The other finds bonded Zebra printers, lists paired devices and prints over
 * Bluetooth. Calls go in through the engine's binary messenger; replies, and the calls the
 * activity makes back to Dart, are read from what the messenger recorded. findPrinters answers
 * only after a location permission result and reports printers asynchronously, so the tests
 * deliver the result themselves and poll the main looper. The Bluetooth adapter is a Robolectric
 * shadow that the tests fill with named, bonded devices.
 */
package com.brisaria.ccrm.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import com.zebra.sdk.comm.BluetoothConnection
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own activity and engine.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger: BinaryMessenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    private val adapter = BluetoothAdapter.getDefaultAdapter()

    @Test
    fun checkDateTimeSettingReadsAutoTime() {
        Settings.Global.putInt(activity.contentResolver, Settings.Global.AUTO_TIME, 1)
        // The answer follows Settings.Global.AUTO_TIME, with 1 giving true and 0 giving false; any
        // other method is not implemented.
        assertEquals(true, messenger.send(DATE_TIME, "checkDateTimeSetting").value)
        Settings.Global.putInt(activity.contentResolver, Settings.Global.AUTO_TIME, 0)
        assertEquals(false, messenger.send(DATE_TIME, "checkDateTimeSetting").value)
        assertTrue(messenger.send(DATE_TIME, "somethingElse").isNotImplemented)
    }

    @Test
    fun findPrintersAsksForLocationAndReportsBondedPrintersOnceGranted() {
        bondPrinters()
        val granted = messenger.send(ZEBRA, "findPrinters")
        // Only fine location is requested, and the call stays unanswered until the permission
        // result arrives.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertFalse(granted.answered)
        // The grant is set in the shadow application as well as in the result, so the permission
        // reads as granted either way.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        answerPermission(PackageManager.PERMISSION_GRANTED)
        assertTrue(granted.answered)
        // The reply itself is a null success, and the printers arrive later as calls back on the
        // channel.
        assertNull(granted.value)

        val calls = awaitInvoked("onDiscoveryFinished")
        // Compared as a set because the bonded devices come from a set with no fixed order; the
        // list check then makes sure both finds come before the finish.
        assertEquals(setOf(PRINTER_A, PRINTER_B), calls.filter { it.method == "onPrinterFound" }.map { it.arguments }.toSet())
        assertEquals(listOf("onPrinterFound", "onPrinterFound", "onDiscoveryFinished"), calls.map { it.method })
    }

    @Test
    fun findPrintersDeniedAnswersPermissionDenied() {
        val denied = messenger.send(ZEBRA, "findPrinters")
        answerPermission(PackageManager.PERMISSION_DENIED)
        assertEquals("PERMISSION_DENIED", denied.errorCode)
    }

    @Test
    fun findPrintersWithBluetoothOffReportsDiscoveryError() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With Bluetooth off, discovery reports an error instead of printers.
        shadowOf(adapter).setEnabled(false)
        messenger.send(ZEBRA, "findPrinters")
        assertEquals(listOf("onDiscoveryError"), awaitInvoked("onDiscoveryError").map { it.method })
    }

    @Test
    fun getPairedDevicesListsNameAndAddress() {
        bondPrinters()
        val devices = messenger.send(ZEBRA, "getPairedDevices").value as List<*>
        // Each entry is the device name, " - " and its address.
        assertEquals(setOf("Printer A - $PRINTER_A", "Printer B - $PRINTER_B"), devices.toSet())
    }

    @Test
    fun printLabelSendsTheCommandToThePrinter() {
        bondPrinters()
        val zpl = "^XA^FO50,50^ADN,36,20^FDHello^FS^XZ"
        // The command bytes reach the connection recorded for that address, and the reply is true.
        val printed = messenger.send(ZEBRA, "printLabel", mapOf("printerAddress" to PRINTER_A, "printCommand" to zpl))
        assertEquals(true, printed.value)
        assertArrayEquals(zpl.toByteArray(), BluetoothConnection.sent[PRINTER_A])

        // A missing printCommand gives INVALID_ARGUMENT; an address that is not bonded gives
        // CONNECTION_ERROR.
        assertEquals("INVALID_ARGUMENT", messenger.send(ZEBRA, "printLabel", mapOf("printerAddress" to PRINTER_A)).errorCode)
        val unknown = messenger.send(ZEBRA, "printLabel", mapOf("printerAddress" to "AA:BB:CC:DD:EE:FF", "printCommand" to zpl))
        assertEquals("CONNECTION_ERROR", unknown.errorCode)
    }

    private fun bondPrinters() {
        val shadowAdapter = shadowOf(adapter)
        shadowAdapter.setEnabled(true)
        // The device objects are created first so that their shadows can take names before they
        // are marked bonded.
        val printerA = adapter.getRemoteDevice(PRINTER_A)
        val printerB = adapter.getRemoteDevice(PRINTER_B)
        shadowOf(printerA).setName("Printer A")
        shadowOf(printerB).setName("Printer B")
        shadowAdapter.setBondedDevices(setOf(printerA, printerB))
    }

    private fun answerPermission(grant: Int) {
        // Delivers the result the way the system would, with request code 1 and the single fine
        // location permission.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(grant))
    }

    /** Runs the main looper until the discovery thread has posted the method, for at most 5 s. */
    private fun awaitInvoked(method: String): List<MethodCall> {
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val calls = messenger.invoked(ZEBRA)
            // Returns as soon as the method appears, or at the deadline with whatever calls exist,
            // so the caller's assertion fails instead of hanging.
            if (calls.any { it.method == method } || System.currentTimeMillis() > deadline) return calls
            // Gives the discovery thread time to post before the looper is idled again.
            Thread.sleep(10)
        }
    }

    companion object {
        private const val DATE_TIME = "datetime_autocheck"
        /**
         * Must equal the channel name the activity registers, or every call comes back unanswered.
         */
        private const val ZEBRA = "com.example/zebra_sdk"
        private const val PRINTER_A = "00:11:22:33:44:55"
        private const val PRINTER_B = "00:11:22:33:44:66"

        @JvmStatic
        @BeforeClass
        fun pointConfigAtClosedPort() {
            // App.onCreate fetches its config from this URL; a closed local port fails at once.
            System.setProperty("app.config.url", "http://127.0.0.1:9/")
        }
    }
}
