// Stand-in for the label printer SDK's connection (a device driver that can't be had): a link to a bonded
// Bluetooth device that keeps the bytes sent to each address.
package com.zebra.sdk.comm

import android.bluetooth.BluetoothAdapter

class ConnectionException(message: String) : Exception(message)

class BluetoothConnection(private val address: String) {
    private var isOpen = false

    /** Opens the link; throws ConnectionException unless the address is a bonded device. */
    fun open() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null || !adapter.isEnabled) {
            throw ConnectionException("Bluetooth is not available or is turned off")
        }
        if (adapter.bondedDevices.none { it.address == address }) {
            throw ConnectionException("No bonded printer at $address")
        }
        isOpen = true
    }

    fun write(data: ByteArray) {
        if (!isOpen) throw ConnectionException("Connection to $address is not open")
        // Bytes are only appended to sent and never reach a device, unlike the SDK's connection,
        // which sends them to the printer.
        synchronized(sent) { sent[address] = (sent[address] ?: ByteArray(0)) + data }
    }

    fun close() {
        isOpen = false
    }

    companion object {
        /** Every byte written, by printer address. */
        val sent: MutableMap<String, ByteArray> = HashMap()
    }
}
