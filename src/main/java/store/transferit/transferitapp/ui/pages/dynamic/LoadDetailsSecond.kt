/*
 * Calls the given loader once; its exceptions propagate to the caller.
 */
package store.transferit.transferitapp.ui.pages.dynamic

suspend fun loadDetailsSecond(loadDetails: suspend () -> Unit) {
    loadDetails()
}
