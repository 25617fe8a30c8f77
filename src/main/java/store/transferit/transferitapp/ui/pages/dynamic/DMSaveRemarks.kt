package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.runtime.MutableState
import store.transferit.core.data.DMDispatchDetails
import store.transferit.core.data.RetrofitClient

suspend fun saveDmRemarks(
    recordId: Int,
    remarksInput: MutableState<String>,
    detailsData: MutableState<DMDispatchDetails?>,
    alertMessage: MutableState<String>
) {
    try {
        // Arguments are record id, field name, then value, all as strings.
        RetrofitClient.instance.saveRemarks(
            listOf(recordId.toString(), "remarks", remarksInput.value)
        )
        // Update the local data remarks to reflect the change locally
        // Reached only if the save didn't throw; stays null if details haven't loaded.
        detailsData.value = detailsData.value?.copy(remarks = remarksInput.value)
    } catch (e: Exception) {
        alertMessage.value = "Save failed: ${e.message}"
    }
}
