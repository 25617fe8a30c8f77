// Stand-in for the ESC/POS printer SDK (net.posprinter). No printer exists here: connecting
// succeeds for any address, and what a print job sends is kept in [sent] for a run to read.
package net.posprinter

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList

object POSConnect {
    const val DEVICE_TYPE_BLUETOOTH = 2

    /** Everything the printers received, one entry per command, oldest first. */
    val sent: MutableList<String> = CopyOnWriteArrayList()

    /** The address of the open link, null when none is open. */
    @Volatile var connectedAddress: String? = null
        private set

    fun init(context: Context) {}

    fun createDevice(type: Int): IDeviceConnection = object : IDeviceConnection {
        override fun connect(address: String, listener: IConnectListener) {
            connectedAddress = address
            listener.onStatus(1, address, "connected")
        }

        override fun close() {
            connectedAddress = null
        }
    }
}
