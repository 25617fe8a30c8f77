/*
 * Exposes the vendor hardware laser scanner to the SDK registry by delegating to ScannerManager.
 * Available and connected give the same answer, both from ScannerManager.isSdkAvailable, and the
 * status text is chosen from that result.
 */
package store.transferit.core.data.sdk

import android.content.Context
import store.transferit.core.data.scanner.ScanConstants
import store.transferit.core.data.scanner.ScannerManager

class HardwareScannerSdkIntegration : SdkIntegration {
    override val id: String = "hardware_scanner_sdk"
    override val name: String = "3rd Party Hardware Scanner SDK"
    override val packageName: String = ScanConstants.SERVICE_PACKAGE
    override val libraryName: String = "NewApiService / NewApiBroadcast"

    override fun isAvailable(context: Context): Boolean {
        return ScannerManager.isSdkAvailable(context)
    }

    override fun isConnected(context: Context): Boolean {
        return ScannerManager.isSdkAvailable(context)
    }

    override fun getStatusDescription(context: Context): String {
        return if (isAvailable(context)) {
            "Connected (Hardware Laser Service)"
        } else {
            "Not Present / Unavailable"
        }
    }

    override fun testSdk(context: Context): Boolean {
        return try {
            // The test powers the scanner on as a side effect and returns true unless powerOn
            // throws.
            ScannerManager.powerOn()
            true
        } catch (e: Exception) {
            false
        }
    }
}
