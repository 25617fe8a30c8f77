/*
 * Carries id, code, careof and careof_name, or an error string, all nullable.
 */
package store.transferit.core.data

data class ParcelSimpleInfo(
    val id: Int? = null,
    val code: String? = null,
    val careof: Int? = null,
    val careof_name: String? = null,
    val error: String? = null
)
