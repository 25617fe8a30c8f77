/*
 * Loads one sourcing item's details into shared Compose state. It sets the loading flag and
 * records the id as selected, then replaces the item list only when the response reports success,
 * and clears the flag afterwards.
 */
package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.runtime.MutableState

import store.transferit.core.data.RetrofitClient
import store.transferit.core.data.SourcingItem

// Fetch details for one item
internal suspend fun fetchSourcingDetails(
    id: Int,
    isLoading: MutableState<Boolean>,
    selectedItemId: MutableState<Int?>,
    sourcingItems: MutableState<List<SourcingItem>>
) {
    isLoading.value = true

    // The selection is set before the request, so it stays set even if the call throws or fails.
    selectedItemId.value = id
    try {
        val response = RetrofitClient.instance.getSourcingDetails(id)

        if (response.success) {
            sourcingItems.value = response.data
        }
    } catch (e: Exception) {
        // Errors are ignored; the loading flag is reset below
    } finally {
        isLoading.value = false
    }
}
