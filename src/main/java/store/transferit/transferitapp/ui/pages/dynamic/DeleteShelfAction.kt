/*
 * Sends a delete request for one shelf through the shared Retrofit client, holding a saving flag
 * while it runs and routing the result to a dismiss callback or to a status message in Compose
 * state.
 */
package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import store.transferit.core.data.RetrofitClient

internal class DeleteShelfAction(
    private val shelfSeq: Int,
    private val headerId: Int,
    private val onDismiss: () -> Unit,
    private val isSaving: MutableState<Boolean>,
    private val statusMessage: MutableState<String>,
) {
    // Deletes the shelf, closing the dialog on success and showing the error message otherwise.
    operator fun invoke(scope: CoroutineScope) = scope.launch {
        isSaving.value = true
        try {
            // The request carries two strings in order: shelf sequence, then header id.
            val response = RetrofitClient.instance.deleteShelf(
                listOf(shelfSeq.toString(), headerId.toString()),
            )

            // Only sw equal to 1 counts as success.
            if (response.sw == 1) {
                onDismiss()
            } else {
                statusMessage.value = response.msg ?: "Shelf Delete Error"
            }
        } catch (e: Exception) {
            statusMessage.value = "Error: ${e.message}"
        } finally {
            // Runs after success, failure or exception, so the saving flag is always cleared.
            isSaving.value = false
        }
    }
}
