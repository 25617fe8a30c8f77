package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.runtime.MutableState
import store.transferit.core.data.RetrofitClient
import store.transferit.core.data.UserSession
import store.transferit.core.data.utils.RemoteLogger

/**
 * isLoading is cleared in finally, so it never stays set after a thrown error.
 */
private suspend fun addNewRecord(
    userSession: UserSession,
    isLoading: MutableState<Boolean>,
    selectedRecordId: MutableState<Int?>,
    alertMessage: MutableState<String?>
) {
    isLoading.value = true

    try {
        val record = RetrofitClient.instance.addDMRecord(
            userSession.user_id,
            userSession.location
        )
        // The selection changes only on success; a failure keeps the previous selection.
        selectedRecordId.value = record.id
    } catch (e: Exception) {
        alertMessage.value = "Failed to add record: ${e.message}"
        RemoteLogger.log("DMDispatch", e, userSession)
    } finally {
        isLoading.value = false
    }
}
