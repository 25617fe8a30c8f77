/*
 * Submits the receipt for the loaded parcel and the chosen employee, keeping isSubmitting true
 * only while the call runs. Success raises showSuccessDialog, and any exception sets alertMessage.
 */
package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.runtime.MutableState
import store.transferit.core.data.ParcelSimpleInfo
import store.transferit.core.data.RetrofitClient

internal suspend fun submitDirectReceiving(
    isSubmitting: MutableState<Boolean>,
    parcelInfo: MutableState<ParcelSimpleInfo?>,
    employeeId: MutableState<String?>,
    showSuccessDialog: MutableState<Boolean>,
    alertMessage: MutableState<String?>
) {
    isSubmitting.value = true
    try {
        RetrofitClient.instance.receiveParcel(
            parcelInfo.value!!.id!!,
            employeeId.value!!.toInt()
        )
        showSuccessDialog.value = true
    } catch (e: Exception) {
        alertMessage.value = "Failed: ${e.message}"
    } finally {
        isSubmitting.value = false
    }
}
