package store.transferit.core.data

/**
 * Answer of validate_pin: the user on success, the server's message otherwise.
 */
data class ValidatePinResponse(
    val success: Boolean,
    val message: String? = null,
    val data: UserSession? = null
)
