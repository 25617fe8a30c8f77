/*
 * Receives barcodes decoded by the scanner and writes them into Compose state, so the parcel page
 * recomposes with the latest scan.
 */
package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.runtime.MutableState
import store.transferit.core.data.scanner.ScanApi

class CustomerParcelScanCallback(
    private val qs: MutableState<String>
) : ScanApi.DecodeCallback {
    override fun onDecodeComplete(
        symbology: Int,
        length: Int,
        data: ByteArray,
        api: ScanApi
    ) {
        // The whole byte array is read as UTF-8 and trimmed; symbology and length are ignored.
        val barcode = String(data, Charsets.UTF_8).trim()
        qs.value = barcode
    }

    override fun onEvent(
        event: Int,
        info: Int,
        data: ByteArray,
        api: ScanApi
    ) {}
}
