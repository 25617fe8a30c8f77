package store.transferit.core.data

/**
 * The signed-in user as validate_pin returns it and SessionManager stores it. Property names copy
 * the JSON keys; PinInput builds it positionally in this order.
 */
data class UserSession(
    val user_id: Int,
    val location: Int,
    val username: String,
    val name: String,
    val logged_in: Boolean,
    val is_admin: Boolean,
    val company: Boolean,
    val user_rights: Int,
    val warehouse: Int
)
