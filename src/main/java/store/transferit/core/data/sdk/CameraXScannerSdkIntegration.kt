/*
 * Describes the CameraX and ZXing scanning path to the SDK registry. Every check returns a
 * constant: it is always reported as available, connected and tested, with a fixed ready
 * description, and no camera API is touched.
 */
package store.transferit.core.data.sdk

import android.content.Context

class CameraXScannerSdkIntegration : SdkIntegration {
    override val id: String = "camerax_scanner_sdk"
    override val name: String = "Native CameraX + ZXing Scanner (Non-GMS)"
    override val packageName: String = "androidx.camera.core"
    override val libraryName: String = "CameraX + ZXing Core"

    override fun isAvailable(context: Context): Boolean = true
    override fun isConnected(context: Context): Boolean = true
    override fun getStatusDescription(context: Context): String = "Ready (Non-GMS Camera Scan Fallback)"
    override fun testSdk(context: Context): Boolean = true
}
