package store.transferit.core.data.scanner

import android.content.Context

/**
 * One way of driving the hardware scanner. Results and events reach the DecodeCallback that is
 * set; the members with bodies do nothing unless an implementation needs them.
 */
interface ScanApi {
    val context: Context? get() = null

    fun init(context: Context) {}
    fun deInit() {}
    fun setDecodeCallback(callback: DecodeCallback?) {}
    fun setTone(tone: String) {}

    fun doScan()
    fun cancelScan()
    fun powerOn()
    fun powerOff()
    fun imageSave(enable: Boolean)

    interface DecodeCallback {
        fun onDecodeComplete(symbology: Int, length: Int, data: ByteArray, api: ScanApi)
        fun onEvent(event: Int, info: Int, data: ByteArray, api: ScanApi)
    }
}
