package store.transferit.core.data.scanner

import android.content.Intent
import android.util.Log

/** Drives the vendor's scanner service by service intents; results arrive as ACTION_RESULT_SERVICE. */
class NewApiService : VendorScanApi(ScanConstants.ACTION_RESULT_SERVICE) {
    override fun doScan() = command(ScanConstants.ACTION_SCAN_SERVICE)
    override fun cancelScan() = command(ScanConstants.ACTION_STOP_SERVICE)
    override fun powerOn() = command(ScanConstants.ACTION_OPEN_SERVICE)
    override fun powerOff() = command(ScanConstants.ACTION_CLOSE_SERVICE)

    private fun command(action: String) {
        val ctx = context ?: run {
            Log.w("NewApiService", "Not initialised, $action not sent")
            return
        }
        try {
            if (ctx.startService(Intent(action).setPackage(ScanConstants.SERVICE_PACKAGE)) == null) {
                Log.w("NewApiService", "Scanner service not found for $action")
            }
        } catch (e: RuntimeException) {
            // Security or background-start refusals: the scan is simply not started.
            Log.e("NewApiService", "Scanner service refused $action: ${e.message}")
        }
    }
}
