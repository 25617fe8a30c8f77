package store.transferit.core.data

/**
 * Catalogue entry in which every field except the optional, null-defaulting supplier_code is a
 * required String.
 */
data class SourcingItem(
    val code: String,
    val description: String,
    val suggested_srp: String,
    val availability: String,
    val mininmum_order: String,
    val color: String,
    val size : String,
    val supplier_code: String? = null
)
