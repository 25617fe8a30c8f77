/*
 * Invokes the loader once and suspends until it returns or throws.
 */
package store.transferit.transferitapp.ui.pages.dynamic

private suspend fun awaitLoadDetailsRetry(loadDetails: suspend () -> Unit) {
    loadDetails()
}
