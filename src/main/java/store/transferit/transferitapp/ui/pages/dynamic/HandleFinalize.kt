package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.runtime.MutableState
import store.transferit.core.data.RetrofitClient
import store.transferit.core.data.UserSession

internal suspend fun handleFinalize(
    recordId: Int,
    userSession: UserSession?,
    loadDetails: suspend () -> Unit,
    alertMessage: MutableState<String>
) {
    try {
        // A missing session sends user id 0; the second argument is always 1.
        val response = RetrofitClient.instance.finalizeInventory(recordId, 1, userSession?.user_id ?: 0)
        val msg = response.msg
        alertMessage.value = msg ?: "Session finalized"
        // Details reload only when sw is 1; the message is shown either way.
        if (response.sw == 1) loadDetails()
    } catch (e: Exception) {
        alertMessage.value = "Finalization Error: ${e.message}"
    }
}
