/*
 * Header fields of a record, with snake_case names matching the JSON keys by name.
 */
package store.transferit.core.data

data class DMDispatchRecord(
    val id : Int,
    val code : String,
    val date_ : String,
    val created_by : String,
    val fin : String
)
