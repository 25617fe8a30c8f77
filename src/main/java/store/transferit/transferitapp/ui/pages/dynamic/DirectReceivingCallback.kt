/*
 * Handles scanner decodes in two stages that share Compose state with the caller. While parcelInfo
 * is null, each scan is stored as the parcel code and handed to fetchParcel. Once parcelInfo holds
 * a value, scans identify the receiving employee instead. An employee code containing "|" or ","
 * is split locally, and anything else is looked up on the server in a coroutine launched in scope.
 */
package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import store.transferit.core.data.ParcelSimpleInfo
import store.transferit.core.data.RetrofitClient
import store.transferit.core.data.scanner.ScanApi

class DirectReceivingCallback(
    private val fetchParcel: (String) -> Unit,
    private val scope: CoroutineScope,
    private val parcelInfo: MutableState<ParcelSimpleInfo?>,
    private val scannedParcelCode: MutableState<String>,
    private val employeeId: MutableState<String?>,
    private val employeeName: MutableState<String?>,
    private val alertMessage: MutableState<String?>
) : ScanApi.DecodeCallback {
    override fun onDecodeComplete(symbology: Int, length: Int, data: ByteArray, api: ScanApi) {
        // Decodes the bytes with the platform default charset, and trim drops surrounding
        // whitespace or line endings.
        val scanned = String(data).trim()
        if (parcelInfo.value == null) {
            scannedParcelCode.value = scanned
            fetchParcel(scanned)
        } else {
            // Parse employee info
            val isUserQr = scanned.contains("|") || scanned.contains(",")
            if (isUserQr) {
                // "|" takes precedence over ",", so "12|Lee, A" splits into "12" and "Lee, A".
                val parts = if (scanned.contains("|")) scanned.split("|") else scanned.split(",")
                if (parts.size >= 2) {
                    employeeId.value = parts[0].trim()
                    employeeName.value = parts[1].trim()
                }
            } else {
                scope.launch {
                    try {
                        val response = RetrofitClient.instance.searchUser(scanned)
                        if (response.success && response.results.isNotEmpty()) {
                            // Only the first search result is used.
                            employeeId.value = response.results[0].id.toString()
                            employeeName.value = response.results[0].text
                        } else {
                            alertMessage.value = "User not found"
                            // Clearing the employee keeps an earlier scanned employee from staying
                            // selected after a failed lookup.
                            employeeId.value = null
                            employeeName.value = null
                        }
                    } catch (e: Exception) {
                        alertMessage.value = "Search error: ${e.message}"
                        employeeId.value = null
                        employeeName.value = null
                    }
                }
            }
        }
    }
    /**
     * Scanner events are ignored.
     */
    override fun onEvent(event: Int, info: Int, data: ByteArray, api: ScanApi) {}
}
