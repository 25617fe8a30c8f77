/*
 * Saves a record's date and remarks to the server while the saving flag is raised, and reports any
 * failure through alertMessage.
 */
package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.runtime.MutableState
import store.transferit.core.data.RetrofitClient

internal suspend fun saveHeader(
    recordId: Int,
    isSavingHeader: MutableState<Boolean>,
    dateInput: MutableState<String>,
    remarksInput: MutableState<String>,
    alertMessage: MutableState<String>
) {
    try {
        isSavingHeader.value = true
        // The list order is id, date, remarks, and the input values are read when the call is
        // made.
        val response = RetrofitClient.instance.saveInventoryHeader(
            listOf(recordId.toString(), dateInput.value, remarksInput.value)
        )
        // An sw of 1 sets no message.
        if (response.sw != 1) alertMessage.value = response.msg ?: "Save failed"
    } catch (e: Exception) {
        // The edits stay in the inputs; the saving flag is reset below
        alertMessage.value = "Save failed: ${e.message}"
    } finally {
        isSavingHeader.value = false
    }
}
