// Stand-in for the label printer's SDK (a device driver that can't be had): Bluetooth discovery of the
// default adapter's bonded devices, and a connection that keeps the bytes sent to each address.
package ig

import android.bluetooth.BluetoothAdapter

/** A discovered printer; t is its Bluetooth address. */
class c_2(val t: String)

class ConnectionException(message: String) : Exception(message)

interface DiscoveryHandler {
    fun foundPrinter(printer: c_2)
    fun discoveryFinished()
    fun discoveryError(message: String)
}

object BluetoothDiscoverer {
    /** Reports each bonded device as a printer, then the end; an error when Bluetooth is missing or off. */
    @JvmStatic
    fun findPrinters(handler: DiscoveryHandler) {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null || !adapter.isEnabled) {
            handler.discoveryError("Bluetooth is not available or is turned off")
            return
        }
        for (device in adapter.bondedDevices) {
            handler.foundPrinter(c_2(device.address))
        }
        handler.discoveryFinished()
    }
}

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
