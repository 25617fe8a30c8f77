/*
 * Reply shape holding an integer sw and an optional message defaulting to null.
 */
package store.transferit.core.data

data class ScanQRResponse(
    val sw : Int,
    val msg : String? = null,
)
