package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.runtime.MutableState

import store.transferit.core.data.RetrofitClient
import store.transferit.core.data.UserSession

internal suspend fun addNewRecord(
    userSession: UserSession,
    isLoading: MutableState<Boolean>,
    selectedRecordId: MutableState<Int?>,
    alertMessage: MutableState<String>
) {
    isLoading.value = true

    try {
        val api = RetrofitClient.instance
        val res = api.addInventoryRecord(
            userSession.user_id,
            userSession.location
        )

        // On failure the selection is left unchanged and only alertMessage is set.
        selectedRecordId.value = res.id

    } catch (e: Exception) {
        alertMessage.value = "Failed to start session: ${e.message}"
    } finally {
        isLoading.value = false
    }
}
