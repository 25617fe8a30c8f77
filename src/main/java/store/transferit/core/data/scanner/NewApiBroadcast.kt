package store.transferit.core.data.scanner

import android.content.Intent

/** Drives the vendor's scanner service by broadcasts; results arrive as ACTION_RESULT. */
class NewApiBroadcast : VendorScanApi(ScanConstants.ACTION_RESULT) {
    override fun doScan() = broadcast(Intent(ScanConstants.ACTION_SCAN))
    override fun cancelScan() = broadcast(Intent(ScanConstants.ACTION_STOP))
    override fun powerOn() = broadcast(Intent(ScanConstants.ACTION_OPEN))
    override fun powerOff() = broadcast(Intent(ScanConstants.ACTION_CLOSE))
}
