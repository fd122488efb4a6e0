// Stand-in for the label printer SDK's discovery (a device driver that can't be had): Bluetooth discovery of
// the bonded devices of the context's Bluetooth adapter.
package com.zebra.sdk.printer.discovery

import android.bluetooth.BluetoothManager
import android.content.Context

/** A discovered printer, found at its Bluetooth address. */
class DiscoveredPrinter(val address: String)

interface DiscoveryHandler {
    fun foundPrinter(printer: DiscoveredPrinter)
    fun discoveryFinished()
    fun discoveryError(message: String)
}

object BluetoothDiscoverer {
    /** Reports each bonded device as a printer, then the end; an error when Bluetooth is missing or off. */
    @JvmStatic
    fun findPrinters(context: Context, handler: DiscoveryHandler) {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        if (adapter == null || !adapter.isEnabled) {
            handler.discoveryError("Bluetooth is not available or is turned off")
            return
        }
        // Only bonded devices are reported, and at once; the SDK's discoverer runs a Bluetooth
        // search for devices in range.
        for (device in adapter.bondedDevices) {
            handler.foundPrinter(DiscoveredPrinter(device.address))
        }
        handler.discoveryFinished()
    }
}
