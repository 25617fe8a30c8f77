/*
 * A header record plus nullable remarks, returned by both get_header endpoints.
 */
package store.transferit.core.data

data class DMDispatchHeaderResponse(
    val header : DMDispatchRecord,
    val remarks : String?
)
