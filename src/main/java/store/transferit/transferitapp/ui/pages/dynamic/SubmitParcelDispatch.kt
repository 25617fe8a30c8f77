package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.runtime.MutableState
import store.transferit.core.data.ParcelDispatchDetails
import store.transferit.core.data.RetrofitClient
import store.transferit.core.data.SearchResult
import store.transferit.core.data.UserSession

internal suspend fun submitParcelDispatch(
    userSession: UserSession?,
    onSuccess: (ParcelDispatchDetails, Boolean) -> Unit,
    isSubmitting: MutableState<Boolean>,
    selectedBranch: MutableState<SearchResult?>,
    selectedItemType: MutableState<SearchResult?>,
    details: MutableState<String>,
    alertMessage: MutableState<String?>
) {
    // The flag is cleared in finally, so it drops back after success, failure or a null selection.
    isSubmitting.value = true
    try {
        // A null branch or item type throws inside the try and is caught, so onSuccess is skipped
        // and the error is shown. Without a session, user id 0 is sent.
        val response = RetrofitClient.instance.createUPL(
            selectedBranch.value!!.id,
            selectedItemType.value!!.id,
            details.value,
            userSession?.user_id ?: 0
        )
        onSuccess(response, true)
    } catch (e: Exception) {
        alertMessage.value = "Failed: ${e.message}"
    } finally {
        isSubmitting.value = false
    }
}
