/*
 * Search hit pairing an integer id with its display text.
 */
package store.transferit.core.data

data class SearchResult(
    val id: Int,
    val text: String
)
