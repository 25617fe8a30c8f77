package store.transferit.transferitapp.ui.pages.dynamic

/**
 * The index must lie within rows, or rows[index] throws IndexOutOfBoundsException.
 */
private class IndexedKeyFunction(
    private val key: (Any?) -> Any,
    private val rows: List<Any?>,
) : (Int) -> Any {
    // Maps an index to the key of the row at that index.
    override fun invoke(index: Int): Any = key(rows[index])
}
