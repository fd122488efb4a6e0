/*
 * Exposes two Flutter method channels. One reports whether the device's automatic time setting is
 * on; the other drives Zebra printer discovery, lists paired Bluetooth devices and sends print
 * commands. Both channels are created in onCreate, and companion-object handlers route each call
 * to the activity's private methods. Discovery needs fine location permission; when it is missing,
 * the Dart result waits in pendingResult until onRequestPermissionsResult either starts discovery
 * or reports an error. Discovery events return to Dart as separate invocations on the zebra
 * channel.
 */
package com.brisaria.ccrm.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.zebra.sdk.printer.discovery.DiscoveredPrinter
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.ArrayList

class MainActivity : FlutterActivity() {
    private val dateTimeChannelName = "datetime_autocheck"
    private val zebraChannelName = "com.example/zebra_sdk"
    /**
     * Assigned in onCreate only when the engine's messenger exists; discovery callbacks read it
     * through getMethodChannel, and reading it before assignment throws.
     */
    private lateinit var methodChannel: MethodChannel




    /**
     * Replies to the Dart call with null once findPrinters returns, so Dart learns of printers
     * only through the invocations that the three callbacks send back over the zebra channel.
     */
    private fun startPrinterDiscovery(result: MethodChannel.Result): Unit = run {
        val printerHelper = ZebraPrinterHelper(this)
        printerHelper.findPrinters(
            object : PrinterFoundCallback {
                override fun onPrinterFound(printer: DiscoveredPrinter) {
                    // Each printer is reported to Dart by its address alone.
                    getMethodChannel(this@MainActivity).invokeMethod("onPrinterFound", printer.address)
                }
            },
            object : DiscoveryFinishedCallback {
                override fun onDiscoveryFinished() {
                    getMethodChannel(this@MainActivity).invokeMethod("onDiscoveryFinished", null)
                }
            },
            object : DiscoveryErrorCallback {
                override fun onDiscoveryError(errorMessage: String) {
                    getMethodChannel(this@MainActivity).invokeMethod("onDiscoveryError", errorMessage)
                }
            }
        )
        result.success(null)
    }

    /**
     * Returns "name - address" for each bonded device; with no Bluetooth adapter the list is empty
     * rather than null.
     */
    private fun listBondedDevices(): List<String> {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        val pairedDevices = bluetoothAdapter?.getBondedDevices()
        val deviceList: MutableList<String> = ArrayList()
        if (pairedDevices != null) {
            for (device in pairedDevices) {
                deviceList.add(device.name + " - " + device.address)
            }
        }

        return deviceList
    }

    private fun isAutoTimeEnabled(): Boolean {
        // The fallback 0 applies when the setting is absent, so a missing value counts as off.
        return Settings.Global.getInt(contentResolver, Settings.Global.AUTO_TIME, 0) == 1
    }

    /**
     * The Dart result is handed to the helper, so this method sends no reply of its own.
     */
    private fun printLabel(printerAddress: String, printCommand: String, result: MethodChannel.Result) {
        ZebraPrinterHelper.printLabel(printerAddress, printCommand, result)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the engine or its messenger is null, neither channel is registered and methodChannel
        // stays unassigned.
        flutterEngine?.dartExecutor?.binaryMessenger?.let { messenger ->
            val dateTimeChannel = MethodChannel(messenger, dateTimeChannelName)
            dateTimeChannel.setMethodCallHandler { call, result ->
                handleDateTimeCall(this, call, result)
            }

            methodChannel = MethodChannel(messenger, zebraChannelName)
            methodChannel.setMethodCallHandler { call, result ->
                handleZebraCall(this, call, result)
            }
        }
    }

    /**
     * Holds the Dart result of a findPrinters call while the permission request is open, and is
     * cleared once that result is answered.
     */
    private var pendingResult: MethodChannel.Result? = null

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 1 is the request code used for the location request in handleZebraCall.
        if (requestCode == 1) {
            // An empty grantResults, as when the request is cancelled, takes the denial branch.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pendingResult?.let {
                    startPrinterDiscovery(it)
                    pendingResult = null
                }
            } else {
                Log.e("MainActivity", "Permission denied")
                pendingResult?.error("PERMISSION_DENIED", "Location permission denied", null)
                pendingResult = null
            }
        }
    }

    companion object {
        private fun getMethodChannel(activity: MainActivity): MethodChannel {
            return activity.methodChannel
        }

        private fun handleDateTimeCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            if (call.method == "checkDateTimeSetting") {
                val isAutoTimeEnabled = activity.isAutoTimeEnabled()
                result.success(isAutoTimeEnabled)
            } else {
                result.notImplemented()
            }
        }

        private fun handleZebraCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "findPrinters" -> {
                    // Without fine location, the reply waits for the permission response instead
                    // of being sent now.
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        activity.pendingResult = result
                        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
                    } else {
                        activity.startPrinterDiscovery(result)
                    }
                }
                "getPairedDevices" -> {
                    result.success(activity.listBondedDevices())
                }
                "printLabel" -> {
                    val printerAddress = call.argument<String>("printerAddress")
                    val printCommand = call.argument<String>("printCommand")
                    // Both arguments are required; a missing one is answered with INVALID_ARGUMENT
                    // and nothing is sent to the printer.
                    if (printerAddress != null && printCommand != null) {
                        activity.printLabel(printerAddress, printCommand, result)
                    } else {
                        result.error("INVALID_ARGUMENT", "Printer address or print command is missing.", null)
                    }
                }
                else -> result.notImplemented()
            }
        }
    }
}
