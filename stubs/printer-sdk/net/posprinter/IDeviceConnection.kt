// Stand-in for the ESC/POS printer SDK (net.posprinter): one Bluetooth link to a printer.
package net.posprinter

interface IDeviceConnection {
    fun connect(address: String, listener: IConnectListener)
    fun close()
}
