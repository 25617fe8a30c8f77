// Stand-in for the ESC/POS printer SDK (net.posprinter): the command set PrinterManager uses.
// Each command is written to POSConnect.sent instead of a Bluetooth socket.
package net.posprinter

import android.graphics.Bitmap

class POSPrinter(private val connection: IDeviceConnection) {
    private fun send(command: String): POSPrinter {
        POSConnect.sent.add(command)
        return this
    }

    fun initializePrinter() = send("INIT")

    fun printText(text: String, alignment: Int, textSize: Int, attribute: Int) =
        send("TEXT $text".trimEnd('\n'))

    fun printString(text: String) = send("TEXT $text".trimEnd('\n'))

    fun printBitmap(bitmap: Bitmap, alignment: Int, width: Int) =
        send("BITMAP ${bitmap.width}x${bitmap.height} width=$width")

    fun feedLine(lines: Int) = send("FEED $lines")

    fun cutHalfAndFeed(lines: Int) = send("CUT")
}
