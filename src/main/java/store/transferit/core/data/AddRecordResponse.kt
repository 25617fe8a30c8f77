/*
 * Holds the numeric id the server returns after adding a record.
 */
package store.transferit.core.data

data class AddRecordResponse(
    val id:Int
)
