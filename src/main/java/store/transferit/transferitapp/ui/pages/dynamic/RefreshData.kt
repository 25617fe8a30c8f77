package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.runtime.MutableState

import store.transferit.core.data.DMDispatchRecord
import store.transferit.core.data.RetrofitClient
import store.transferit.core.data.UserSession

internal suspend fun refreshData(
    userSession: UserSession,
    isLoading: MutableState<Boolean>,
    qs: MutableState<String>,
    ds: MutableState<String>,
    de: MutableState<String>,
    tableItems: MutableState<List<DMDispatchRecord>>,
    alertMessage: MutableState<String>
) {
    isLoading.value = true

    try {
        val api = RetrofitClient.instance
        // Filter values go in the fixed order qs, ds, de.
        val response = api.getInventoryList(
            listOf(
                qs.value,
                ds.value,
                de.value
            ),
            userSession.user_id,
            userSession.location
        )

        // The whole list is replaced; on failure the previous items stay shown.
        tableItems.value = response

    } catch (e: Exception) {
        alertMessage.value = "Load failed: ${e.message}"
    } finally {
        // Runs on success and failure, so loading never stays stuck on.
        isLoading.value = false
    }
}
