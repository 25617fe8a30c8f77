package store.transferit.transferitapp.ui.pages.dynamic

/**
 * Returning null for every row gives all rows the same content type.
 */
private object DefaultContentType : (Any?) -> Any? {
    // Default content type: no content type for any row.
    override fun invoke(row: Any?): Nothing? = null
}
