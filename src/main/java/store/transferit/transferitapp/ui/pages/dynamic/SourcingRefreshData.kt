/*
 * Reloads sourcing data into shared Compose state while the loading flag is set. The full latest
 * list is requested first. Then either the selected item's details are reloaded or, when nothing
 * is selected, the search results for the current term are. Any exception skips the remaining
 * steps, and the flag is cleared in every case.
 */
package store.transferit.transferitapp.ui.pages.dynamic

import androidx.compose.runtime.MutableState

import store.transferit.core.data.RetrofitClient
import store.transferit.core.data.SearchResult
import store.transferit.core.data.SourcingItem

internal suspend fun refreshSourcingData(
    isLoading: MutableState<Boolean>,
    latestItems: MutableState<List<SearchResult>>,
    selectedItemId: MutableState<Int?>,
    sourcingItems: MutableState<List<SourcingItem>>,
    searchTerm: MutableState<String>,
    results: MutableState<List<SearchResult>>
) {
    isLoading.value = true


    try {

        val latest = RetrofitClient.instance.getAllSourcing()
        latestItems.value = latest

        // Refresh details if we are in detail view
        val id = selectedItemId.value
        // A selection takes priority over the search term. With no selection and an empty term,
        // only the latest list changes.
        if (id != null) {
            val details = RetrofitClient.instance.getSourcingDetails(id)
            if (details.success) {
                sourcingItems.value = details.data

            }
        } else if (searchTerm.value.isNotEmpty()) {
            val searchResults = RetrofitClient.instance.getSourcing(searchTerm.value)
            results.value = searchResults

        }

    } catch (e: Exception) {
        // Errors are ignored; the loading flag is reset below
    } finally {
        isLoading.value = false
    }
}
