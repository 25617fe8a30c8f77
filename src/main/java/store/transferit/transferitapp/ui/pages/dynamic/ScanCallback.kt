/*
 * Turns decoded scanner bytes into trimmed UTF-8 text, stores it in Compose state, then passes it
 * to the scan handler; other scanner events are ignored.
 */
package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.runtime.MutableState
import store.transferit.core.data.scanner.ScanApi

internal class ScanCallback(
    private val handleScan: (String) -> Unit,
    private val qrInput: MutableState<String>
) : ScanApi.DecodeCallback {
    override fun onDecodeComplete(symbology: Int, length: Int, data: ByteArray, api: ScanApi) {
        val barcode = String(data, Charsets.UTF_8).trim()
        // State is written first, so handleScan already sees the new value in qrInput.
        qrInput.value = barcode
        handleScan(barcode)
    }

    override fun onEvent(event: Int, info: Int, data: ByteArray, api: ScanApi) = Unit
}
