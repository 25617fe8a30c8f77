package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.runtime.MutableState
import store.transferit.core.data.DMDispatchRecord
import store.transferit.core.data.RetrofitClient
import store.transferit.core.data.UserSession
import store.transferit.core.data.utils.RemoteLogger

private suspend fun refreshData(
    userSession: UserSession,
    isLoading: MutableState<Boolean>,
    qs: MutableState<String>,
    ds: MutableState<String>,
    de: MutableState<String>,
    tableItems: MutableState<List<DMDispatchRecord>>,
    alertMessage: MutableState<String?>
) {
    isLoading.value = true

    // Positional list: the values are sent as qs, ds, de in this order, so reordering changes the
    // request.
    val params = listOf(
        qs.value,
        ds.value,
        de.value
    )

    try {
        val response = RetrofitClient.instance.getDMDispatchList(
            params,
            userSession.user_id,
            userSession.location
        )
        tableItems.value = response
    } catch (e: Exception) {
        alertMessage.value = "Failed to load: ${e.message}"
        RemoteLogger.log("DMDispatch", e, userSession)
        // The table is emptied on failure, so rows from an earlier query never show under the
        // error.
        tableItems.value = emptyList()
    } finally {
        isLoading.value = false
    }
}
