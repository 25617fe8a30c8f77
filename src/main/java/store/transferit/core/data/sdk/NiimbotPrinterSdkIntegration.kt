/*
 * Reports the Niimbot label printer to the SDK registry. It always counts as available, while
 * connection and status text both follow the current value of NiimbotPrinterManager.isConnected.
 */
package store.transferit.core.data.sdk

import android.content.Context
import store.transferit.core.data.printer.NiimbotPrinterManager

class NiimbotPrinterSdkIntegration : SdkIntegration {
    override val id: String = "niimbot_printer_sdk"
    override val name: String = "Niimbot Label Printer SDK"
    override val packageName: String = "store.transferit.sdk.niimbot"
    override val libraryName: String = "NiimbotPrinterManager"

    override fun isAvailable(context: Context): Boolean = true

    override fun isConnected(context: Context): Boolean {
        return NiimbotPrinterManager.isConnected.value
    }

    override fun getStatusDescription(context: Context): String {
        return if (isConnected(context)) "Connected (Niimbot)" else "Disconnected"
    }

    override fun testSdk(context: Context): Boolean {
        return try {
            // The test sends a print through the manager, so it can produce output; it returns
            // true unless the call throws.
            NiimbotPrinterManager.printTestWithSettings(1, 1, 1, 1)
            true
        } catch (e: Exception) {
            false
        }
    }
}
