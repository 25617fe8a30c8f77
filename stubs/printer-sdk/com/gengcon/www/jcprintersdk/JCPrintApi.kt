// Stand-in for the label printer SDK (com.gengcon.www.jcprintersdk), the driver of a Bluetooth
// label printer that can't be had here. Connecting succeeds for any address; a print job runs
// through its callbacks to the end, and each printed label's JSON and copies are kept in [printed].
package com.gengcon.www.jcprintersdk

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import com.gengcon.www.jcprintersdk.callback.Callback
import com.gengcon.www.jcprintersdk.callback.PrintCallback
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class JCPrintApi private constructor(private val callback: Callback) {
    /** One printed label: the label JSON and how many copies of it came out. */
    data class PrintedLabel(val json: String, val copies: Int)

    private var connectedAddress: String? = null
    private var label = JSONObject()
    private var totalQuantity = 0
    private var printedQuantity = 0
    private var page = 0
    private var job: PrintCallback? = null

    fun initSdk(application: Application) {}

    fun connectBluetoothPrinter(address: String): Int {
        connectedAddress = address
        callback.onConnectSuccess(address, 1)
        return 0
    }

    fun close() {
        if (connectedAddress != null) {
            connectedAddress = null
            callback.onDisConnect()
        }
    }

    /** 0 while a printer is connected, -1 otherwise. */
    fun isConnection(): Int = if (connectedAddress != null) 0 else -1

    fun drawEmptyLabel(width: Float, height: Float, rotate: Int, fonts: ArrayList<String>) {
        label = JSONObject().put("width", width.toDouble()).put("height", height.toDouble())
            .put("elements", JSONArray())
    }

    fun drawLabelText(
        x: Float, y: Float, width: Float, height: Float, text: String, fontFamily: String,
        fontSize: Float, rotate: Int, alignment: Int, alignmentVertical: Int, lineMode: Int,
        letterSpacing: Float, lineSpacing: Float, fontStyle: BooleanArray
    ) {
        label.getJSONArray("elements").put(
            JSONObject().put("type", "text").put("text", text).put("x", x.toDouble()).put("y", y.toDouble())
                .put("width", width.toDouble()).put("height", height.toDouble()).put("fontSize", fontSize.toDouble())
                .put("bold", fontStyle.firstOrNull() == true)
        )
    }

    fun generateLabelJson(): ByteArray = label.toString().toByteArray(Charsets.UTF_8)

    /** A blank label-sized picture at 8 px per mm; this stand-in renders no text. */
    fun generatePreviewImage(json: String, info: String): Bitmap {
        val data = JSONObject(json)
        val bitmap = Bitmap.createBitmap(
            (data.getDouble("width") * 8).toInt(), (data.getDouble("height") * 8).toInt(), Bitmap.Config.ARGB_8888
        )
        bitmap.eraseColor(Color.WHITE)
        return bitmap
    }

    fun setTotalPrintQuantity(quantity: Int) {
        totalQuantity = quantity
    }

    fun startPrintJob(density: Int, paperType: Int, printMode: Int, callback: PrintCallback) {
        if (connectedAddress == null) {
            callback.onError(1)
            return
        }
        job = callback
        printedQuantity = 0
        page = 0
        callback.onBufferFree(1, BUFFER_SIZE)
    }

    /** Prints each committed label as many times as its info's printQuantity, reporting progress. */
    fun commitData(jsons: List<String>, infos: List<String>) {
        val current = job ?: return
        jsons.forEachIndexed { i, json ->
            page++
            val copies = JSONObject(infos[i]).getJSONObject("printerImageProcessingInfo").getInt("printQuantity")
            printed.add(PrintedLabel(json, copies))
            for (copy in 1..copies) {
                printedQuantity++
                current.onProgress(page, copy, HashMap())
            }
        }
        if (job != null && printedQuantity < totalQuantity) current.onBufferFree(page + 1, BUFFER_SIZE)
    }

    fun endPrintJob(): Boolean {
        job = null
        return true
    }

    companion object {
        private const val BUFFER_SIZE = 2

        /** Every label printed in this process, oldest first. */
        val printed: MutableList<PrintedLabel> = CopyOnWriteArrayList()

        private var instance: JCPrintApi? = null

        @JvmStatic
        fun getInstance(callback: Callback): JCPrintApi =
            instance ?: JCPrintApi(callback).also { instance = it }
    }
}
