/*
 * Awaits the given suspending loader once and returns when it completes.
 */
package store.transferit.transferitapp.ui.pages.dynamic

private suspend fun runLoadDetails(loadDetails: suspend () -> Unit) {
    loadDetails()
}
