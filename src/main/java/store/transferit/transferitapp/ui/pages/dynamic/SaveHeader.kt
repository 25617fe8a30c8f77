package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.runtime.MutableState
import store.transferit.core.data.RetrofitClient

internal suspend fun saveHeader(
    recordId: Int,
    isSavingHeader: MutableState<Boolean>,
    dateInput: MutableState<String>,
    remarksInput: MutableState<String>
) {
    try {
        isSavingHeader.value = true
        // The header is sent as a positional list: the record id as text, then the date, then the
        // remarks.
        RetrofitClient.instance.saveInventoryHeader(
            listOf(recordId.toString(), dateInput.value, remarksInput.value)
        )
    } catch (e: Exception) {
        // Save failures are ignored; the saving flag is reset below
    } finally {
        isSavingHeader.value = false
    }
}
