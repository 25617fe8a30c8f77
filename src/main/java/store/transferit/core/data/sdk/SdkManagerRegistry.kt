/*
 * Holds the list of SDK integrations, filled with six built-in ones on first access. It turns each
 * integration into an SdkStatusInfo snapshot or runs one integration's test by id. The list keeps
 * registration order, and the status results come back in that order.
 */
package store.transferit.core.data.sdk

import android.content.Context

object SdkManagerRegistry {
    private val integrations = mutableListOf<SdkIntegration>()

    init {
        // Register built-in default sdk integrations
        register(HardwareScannerSdkIntegration())
        register(GmsCodeScannerSdkIntegration())
        register(CameraXScannerSdkIntegration())
        register(IntentFallbackScannerSdkIntegration())
        register(ThermalPrinterSdkIntegration())
        register(NiimbotPrinterSdkIntegration())
    }

    fun register(sdk: SdkIntegration) {
        // Ids stay unique: a later registration with an id already present is dropped, so the
        // first one wins.
        if (integrations.none { it.id == sdk.id }) {
            integrations.add(sdk)
        }
    }

    fun getAllSdkStatus(context: Context): List<SdkStatusInfo> {
        // Each call runs every check again, so the snapshot reflects the state at the time of the
        // call.
        return integrations.map { sdk ->
            SdkStatusInfo(
                id = sdk.id,
                name = sdk.name,
                packageName = sdk.packageName,
                libraryName = sdk.libraryName,
                isAvailable = sdk.isAvailable(context),
                isConnected = sdk.isConnected(context),
                statusDescription = sdk.getStatusDescription(context)
            )
        }
    }

    fun testSdk(context: Context, id: String): Boolean {
        val sdk = integrations.find { it.id == id }
        // An unknown id returns false, the same result as a failed test.
        return sdk?.testSdk(context) ?: false
    }
}
