// Stand-in for the label printer SDK (com.gengcon.www.jcprintersdk): printer status callbacks.
package com.gengcon.www.jcprintersdk.callback

interface Callback {
    fun onConnectSuccess(address: String, type: Int)
    fun onDisConnect()
    fun onElectricityChange(electricity: Int)
    fun onCoverStatus(status: Int)
    fun onPaperStatus(status: Int)
    fun onRfidReadStatus(status: Int)
    fun onRibbonRfidReadStatus(status: Int)
    fun onRibbonStatus(status: Int)
    fun onFirmErrors()
}
