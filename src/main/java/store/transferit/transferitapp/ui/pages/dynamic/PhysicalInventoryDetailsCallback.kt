package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.runtime.MutableState

import kotlin.text.Charsets

import store.transferit.core.data.scanner.ScanApi

class PhysicalInventoryDetailsCallback(
    private val handleShelfScan: (String) -> Unit,
    private val showItemDialog: MutableState<Boolean>,
    private val qrInput: MutableState<String>
) : ScanApi.DecodeCallback {
    override fun onDecodeComplete(
        symbology: Int,
        length: Int,
        data: ByteArray,
        api: ScanApi
    ) {
        // Bytes are read as UTF-8 and trimmed, so surrounding whitespace and line endings never
        // reach the handlers.
        val barcode = String(data, Charsets.UTF_8).trim()
        // While the item dialog is open the scan only fills the input; otherwise it is handled as a shelf scan
        if (!showItemDialog.value) {
            qrInput.value = barcode
            handleShelfScan(barcode)
        } else {
            qrInput.value = barcode
        }
    }

    /**
     * Scanner events are ignored; only decoded data is acted on.
     */
    override fun onEvent(
        event: Int,
        info: Int,
        data: ByteArray,
        api: ScanApi
    ) {
    }
}
