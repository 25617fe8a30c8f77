/*
 * Immutable snapshot of one integration's identity and check results, as built by getAllSdkStatus.
 */
package store.transferit.core.data.sdk

data class SdkStatusInfo(
    val id: String,
    val name: String,
    val packageName: String,
    val libraryName: String,
    val isAvailable: Boolean,
    val isConnected: Boolean,
    val statusDescription: String
)
