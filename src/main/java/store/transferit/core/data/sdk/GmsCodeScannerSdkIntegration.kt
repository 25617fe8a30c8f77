/*
 * Reports whether the ML Kit code scanner backed by Google Play services can be used. Availability
 * and connection both come down to whether the scanner class can be loaded, and the status text
 * follows that same check.
 */
package store.transferit.core.data.sdk

import android.content.Context
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

class GmsCodeScannerSdkIntegration : SdkIntegration {
    override val id: String = "gms_scanner_sdk"
    override val name: String = "Google Play Services (GMS) Code Scanner"
    override val packageName: String = "com.google.android.gms.code_scanner"
    override val libraryName: String = "com.google.android.gms:play-services-code-scanner"

    override fun isAvailable(context: Context): Boolean {
        return try {
            // Looking the class up by name shows whether the library is on the classpath without
            // calling it; a ClassNotFoundException means it is absent.
            Class.forName("com.google.mlkit.vision.codescanner.GmsBarcodeScanning")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    override fun isConnected(context: Context): Boolean = isAvailable(context)

    override fun getStatusDescription(context: Context): String {
        return if (isAvailable(context)) {
            "Ready (ML Kit Camera Fallback)"
        } else {
            "Unavailable"
        }
    }

    override fun testSdk(context: Context): Boolean {
        return try {
            // Creating a client is the whole test: any exception gives false, and the client is
            // not used further.
            GmsBarcodeScanning.getClient(context)
            true
        } catch (e: Exception) {
            false
        }
    }
}
