package store.transferit.core.data

/**
 * One item counted on a shelf of a physical inventory session.
 */
data class PIDetailItem(
    val seq: Int,
    val code: String,
    val description: String?,
    val qty: String
)
