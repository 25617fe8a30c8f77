/*
 * Combines a header, its remarks and detail rows, with details empty by default.
 */
package store.transferit.core.data

data class DMDispatchDetails(
    val header: DMDispatchRecord,
    val remarks : String?,
    val details: List<DMDetailItem> = emptyList()
)
