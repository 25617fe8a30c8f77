// Stand-in for the ESC/POS printer SDK (net.posprinter), the driver of a Bluetooth device that
// can't be had here. Only the members PrinterManager calls; see the README's Stand-ins section.
package net.posprinter

/** Connection status callback: code 1 connected, 2 failed, 4 disconnected. */
fun interface IConnectListener {
    fun onStatus(code: Int, connInfo: String?, msg: String?)
}
