/*
 * Connects a Flutter MethodChannel caller to the printer SDK. It finds Bluetooth printers and
 * reports each printer, the end of discovery or an error through the three callback interfaces. It
 * also sends a command string to a printer by its Bluetooth address and answers through the
 * MethodChannel result.
 */
package com.brisaria.ccrm.app

import android.app.Activity
import android.util.Log
import com.zebra.sdk.comm.BluetoothConnection
import com.zebra.sdk.comm.ConnectionException
import com.zebra.sdk.printer.discovery.BluetoothDiscoverer
import com.zebra.sdk.printer.discovery.DiscoveredPrinter
import com.zebra.sdk.printer.discovery.DiscoveryHandler
import io.flutter.plugin.common.MethodChannel

/**
 * Callers implement these three interfaces to get discovery results on the main thread.
 */
interface PrinterFoundCallback {
    fun onPrinterFound(printer: DiscoveredPrinter)
}

interface DiscoveryFinishedCallback {
    fun onDiscoveryFinished()
}

interface DiscoveryErrorCallback {
    fun onDiscoveryError(errorMessage: String)
}

class ZebraPrinterHelper(private val activity: Activity) {

    /**
     * Discovery runs on its own thread; every callback is posted to the main thread, since the
     * callers answer Dart through MethodChannel.invokeMethod.
     */
    fun findPrinters(found: PrinterFoundCallback, finished: DiscoveryFinishedCallback, error: DiscoveryErrorCallback) {
        Thread {
            try {
                BluetoothDiscoverer.findPrinters(activity, object : DiscoveryHandler {
                    override fun foundPrinter(printer: DiscoveredPrinter) {
                        activity.runOnUiThread { found.onPrinterFound(printer) }
                    }

                    override fun discoveryFinished() {
                        activity.runOnUiThread { finished.onDiscoveryFinished() }
                    }

                    override fun discoveryError(message: String) {
                        activity.runOnUiThread { error.onDiscoveryError(message) }
                    }
                })
            } catch (e: Exception) {
                // Exceptions thrown while starting discovery reach the same error callback; a null
                // message falls back to toString().
                Log.e("ZebraPrinterHelper", "Discovery failed", e)
                activity.runOnUiThread { error.onDiscoveryError(e.message ?: e.toString()) }
            }
        }.start()
    }

    companion object {
        /**
         * Sends the command to the printer and answers on the calling thread: true once the bytes
         * are written, CONNECTION_ERROR when the printer can't be reached.
         */
        fun printLabel(printerAddress: String, printCommand: String, result: MethodChannel.Result) {
            // Each print opens its own connection, closed in the finally block below.
            val connection = BluetoothConnection(printerAddress)
            try {
                connection.open()
                try {
                    // toByteArray encodes the command as UTF-8.
                    connection.write(printCommand.toByteArray())
                } finally {
                    // The connection is closed even when write throws; a ConnectionException from
                    // write or close still reaches the catch below.
                    connection.close()
                }
                // Success is sent only after both the write and the close have finished.
                result.success(true)
            } catch (e: ConnectionException) {
                Log.e("ZebraPrinterHelper", "Printing failed", e)
                result.error("CONNECTION_ERROR", e.message, null)
            }
        }
    }
}
