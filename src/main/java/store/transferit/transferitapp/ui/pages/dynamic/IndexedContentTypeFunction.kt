package store.transferit.transferitapp.ui.pages.dynamic

/**
 * An out-of-range index throws before contentType is called on any row.
 */
private class IndexedContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val rows: List<Any?>,
) : (Int) -> Any? {
    // Maps an index to the content type of the row at that index.
    override fun invoke(index: Int): Any? = contentType(rows[index])
}
