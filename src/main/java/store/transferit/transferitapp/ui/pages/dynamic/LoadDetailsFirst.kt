/*
 * Calls the given loader once and suspends until it returns.
 */
package store.transferit.transferitapp.ui.pages.dynamic

private suspend fun loadDetailsFirst(loadDetails: suspend () -> Unit) {
    loadDetails()
}
