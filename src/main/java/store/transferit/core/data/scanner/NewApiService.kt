package store.transferit.core.data.scanner

// PLACEHOLDER (issue 5)
class NewApiService : ScanApi {
    override fun doScan() {}
    override fun cancelScan() {}
    override fun powerOn() {}
    override fun powerOff() {}
    override fun imageSave(enable: Boolean) {}
}
