package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.runtime.MutableState
import store.transferit.core.data.RetrofitClient
import store.transferit.core.data.UserSession

private suspend fun handleFinalize(
    recordId: Int,
    userSession: UserSession?,
    loadDetails: suspend () -> Unit,
    alertMessage: MutableState<String?>
) {
    try {
        // A null session sends user id 0.
        val response = RetrofitClient.instance.finalizeTransaction(
            recordId,
            1,
            userSession?.user_id ?: 0
        )
        alertMessage.value = response.msg ?: "Transaction processed"
        // Details reload only when sw is 1; the message shows either way.
        if (response.sw == 1) {
            loadDetails()
        }
    } catch (e: Exception) {
        alertMessage.value = "Finalization failed: ${e.message}"
    }
}
