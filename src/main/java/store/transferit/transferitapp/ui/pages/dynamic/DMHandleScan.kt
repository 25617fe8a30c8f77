/*
 * Sends a scanned code for a dispatch record to the backend. Success clears the input and reloads
 * details, while a rejection or exception shows an alert.
 */
package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import store.transferit.core.data.RetrofitClient
import store.transferit.core.data.UserSession
import store.transferit.core.data.utils.RemoteLogger

suspend fun handleDmScan(
    recordId: Int,
    codeToScan: String,
    userSession: UserSession?,
    loadDetails: suspend () -> Unit,
    qrFocusRequester: FocusRequester,
    isProcessingScan: MutableState<Boolean>,
    qrInput: MutableState<String>,
    alertMessage: MutableState<String>
) {
    // Raised before the request and reset in finally, so it clears on success, rejection or
    // exception.
    isProcessingScan.value = true
    try {
        val response = RetrofitClient.instance.scanQR(
            recordId,
            codeToScan,
            userSession?.user_id ?: 0,
            userSession?.location ?: 0
        )
        // Only sw equal to 1 counts as success; a null msg falls back to a default text.
        if (response.sw == 1) {
            qrInput.value = ""
            loadDetails()
            qrFocusRequester.requestFocus()
        } else {
            alertMessage.value = response.msg ?: "Scan failed"
            qrInput.value = ""
            qrFocusRequester.requestFocus()
        }
    } catch (e: Exception) {
        alertMessage.value = "Scan failed: ${e.message}"
        RemoteLogger.log("DMDispatchScan", e, userSession)
    } finally {
        isProcessingScan.value = false
    }
}
