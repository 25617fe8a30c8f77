package store.transferit.core.data

/**
 * Reply wrapping a success flag and its list of SourcingItem entries.
 */
data class SourcingResponse(
    val success: Boolean,
    val data: List<SourcingItem>
)
