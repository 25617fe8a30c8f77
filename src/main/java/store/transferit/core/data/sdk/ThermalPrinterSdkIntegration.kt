/*
 * Exposes the thermal printer as an SdkIntegration by passing connection checks and the test print
 * to PrinterManager. Availability is fixed at true, while status text and the test result are
 * worked out from PrinterManager calls each time they are asked for.
 */
package store.transferit.core.data.sdk

import android.content.Context
import store.transferit.core.data.printer.PrinterManager

/**
 * SDK Integration for CXBlueTooth SDK (CXCommSdk.jar)
 */
class ThermalPrinterSdkIntegration : SdkIntegration {
    override val id = "thermal_printer_sdk"
    override val name = "Thermal Printer SDK"
    override val packageName = "store.transferit.sdk.thermal"
    override val libraryName = "CXBlueTooth SDK (CXCommSdk.jar)"

    override fun isAvailable(context: Context): Boolean {
        // Always reported as available
        return true
    }

    override fun isConnected(context: Context): Boolean {
        return PrinterManager.isConnected()
    }

    override fun getStatusDescription(context: Context): String {
        // A null device name falls back to a generic label, giving for example "Connected
        // (External Printer)".
        return if (isConnected(context)) {
            "Connected (${PrinterManager.connectedDeviceName ?: "External Printer"})"
        } else {
            "Disconnected"
        }
    }

    override fun testSdk(context: Context): Boolean {
        // Any Exception from the test print is caught and reported as false, and a call that
        // returns normally counts as success.
        return try {
            PrinterManager.printTestReceipt()
            true
        } catch (e: Exception) {
            false
        }
    }
}
