/*
 * Search reply wrapping a success flag and its list of SearchResult hits.
 */
package store.transferit.core.data

data class SearchUserResponse(
    val success: Boolean,
    val results: List<SearchResult>
)
