/*
 * The reply from logError, where log_id and msg are nullable and default to null.
 */
package store.transferit.core.data

data class LogResponse(
    val sw : Int,
    val log_id : Int? = null,
    val msg : String? = null
)
