/*
 * Defines the app's navigation destinations; PinInput carries a user's id and name.
 */
package store.transferit.transferitapp.ui

sealed class Screen {
    object Login : Screen()
    object Main : Screen()
    data class PinInput(val userId: Int, val userName: String) : Screen()
}
