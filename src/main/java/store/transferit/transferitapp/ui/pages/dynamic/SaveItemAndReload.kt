/*
 * Sends the pending item and quantity to a shelf through the remote client, clearing the pending
 * fields and reloading items only on success. isSaving stays true for the whole call and is reset
 * in finally; any failure only sets statusMessage.
 */
package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.runtime.MutableState

import store.transferit.core.data.RetrofitClient

internal suspend fun saveItemAndReload(
    shelfSeq: Int,
    headerId: Int,
    loadItems: suspend () -> Unit,
    isSaving: MutableState<Boolean>,
    pendingItemCode: MutableState<String?>,
    qty: MutableState<String>,
    pendingItemName: MutableState<String>,
    statusMessage: MutableState<String>
) {
    isSaving.value = true

    try {
        // A null pendingItemCode makes the !! throw, which the catch below turns into a status
        // message.
        val res = RetrofitClient.instance.saveItemToShelf(
            listOf(
                shelfSeq.toString(),
                headerId.toString(),
                "0",
                pendingItemCode.value!!,
                qty.value
            )
        )

        // Only sw == 1 counts as success; otherwise the server message, or a fallback, is shown.
        if (res.sw == 1) {
            pendingItemCode.value = null
            pendingItemName.value = ""
            qty.value = ""
            loadItems()
        } else {
            statusMessage.value = res.msg ?: "Save Error"
        }
    } catch (e: Exception) {
        statusMessage.value = "Error: ${e.message}"
    } finally {
        isSaving.value = false
    }
}
