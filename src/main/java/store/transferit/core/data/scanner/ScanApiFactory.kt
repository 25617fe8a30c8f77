/*
 * Maps an index to a ScanApi, defaulting to the index given at construction.
 */
package store.transferit.core.data.scanner

class ScanApiFactory(private val idx: Int = 0) {

    fun createApi(): ScanApi {
        return createApi(idx)
    }

    fun createApi(idx: Int): ScanApi {
        // Only 0 selects NewApiService; every other index, negatives included, yields
        // NewApiBroadcast.
        return when (idx) {
            0 -> NewApiService()
            1 -> NewApiBroadcast()
            else -> { NewApiBroadcast() }
        }
    }
}
