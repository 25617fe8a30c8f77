/*
 * A detail row returned by the get_details endpoints, where only customer is nullable.
 */
package store.transferit.core.data

data class DMDetailItem(
    val seq : Int,
    val courier : String,
    val code : String,
    val customer : String?,
    val time_out : String
)
