/*
 * Suspends until the given loader finishes, calling it exactly once.
 */
package store.transferit.transferitapp.ui.pages.dynamic

private suspend fun awaitLoadDetails(loadDetails: suspend () -> Unit) {
    loadDetails()
}
