/*
 * Sends a scanned shelf barcode for a record to the server and reloads the details on success,
 * using caller-owned state for the busy flag, input and alerts.
 */
package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.runtime.MutableState
import store.transferit.core.data.RetrofitClient

internal suspend fun handleShelfScan(
    recordId: Int,
    barcode: String,
    loadDetails: suspend () -> Unit,
    isProcessingScan: MutableState<Boolean>,
    qrInput: MutableState<String>,
    alertMessage: MutableState<String>
) {
    try {
        isProcessingScan.value = true
        val response = RetrofitClient.instance.addShelf(recordId, barcode)
        // An sw of 1 clears the input and reloads; any other value shows the server message or a
        // fallback.
        if (response.sw == 1) {
            qrInput.value = ""
            loadDetails()
        } else {
            alertMessage.value = response.msg ?: "Invalid Shelf QR"
            qrInput.value = ""
        }
    } catch (e: Exception) {
        // A thrown error leaves the scanned text in qrInput.
        alertMessage.value = "Scan Error: ${e.message}"
    } finally {
        isProcessingScan.value = false
    }
}
