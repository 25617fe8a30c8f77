/*
 * Keeps one app-wide barcode scanner that uses a device hardware scan service when one is detected
 * and otherwise opens a camera scanner. init probes for the service, builds the ScanApi and routes
 * its decodes into notifyScanResult, which every scan path feeds. notifyScanResult trims and
 * debounces each code, plays the cached tone, then hands it to onGlobalScan and the current
 * DecodeCallback. Camera scans try the ML Kit code scanner first and open CameraScannerActivity
 * when it throws or fails. Call init before doScan, because doScan picks its path from the flag
 * that init sets.
 */
package store.transferit.core.data.scanner

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.lang.ref.WeakReference
import store.transferit.core.data.SessionManager

object ScannerManager {
    private var scanApi: ScanApi? = null
    private var appContext: Context? = null
    /**
     * Held weakly so a remembered Activity is not kept alive; doScan and the camera methods
     * refresh it whenever they are given a context.
     */
    private var currentContextRef: WeakReference<Context>? = null
    private var isInitialized = false
    /**
     * Chooses between the hardware path and the camera path in doScan; it is updated on every init
     * call.
     */
    private var isHardwareSdkConnected = false
    private var currentCallback: ScanApi.DecodeCallback? = null
    /**
     * Receives every accepted code before currentCallback does, whichever path produced it.
     */
    var onGlobalScan: ((String) -> Unit)? = null

    /**
     * Stores the last accepted code and its time, used only for the debounce in notifyScanResult.
     */
    private var lastScannedData: String? = null
    private var lastScannedTime: Long = 0

    /**
     * Check if the hardware SDK service is available on this physical device.
     */
    fun isSdkAvailable(context: Context): Boolean {
        // The checks run in order and stop at the first hit, so the service counts as present if
        // its package is installed, any receiver handles the scan action, or that package exports
        // the scan service.
        val pm = context.packageManager

        // 1. Try package info
        try {
            // getPackageInfo throws when the package is not installed; the exception is swallowed
            // so the other two checks still run.
            pm.getPackageInfo(ScanConstants.SERVICE_PACKAGE, 0)
            return true
        } catch (e: Exception) {
            // continue to check receivers and services
        }

        // 2. Try broadcast receivers
        val scanIntent = Intent(ScanConstants.ACTION_SCAN)
        val receivers = pm.queryBroadcastReceivers(scanIntent, 0)
        if (receivers.isNotEmpty()) {
            return true
        }

        // 3. Try service intents
        val serviceIntent = Intent(ScanConstants.ACTION_SCAN_SERVICE)
        serviceIntent.setPackage(ScanConstants.SERVICE_PACKAGE)
        val services = pm.queryIntentServices(serviceIntent, 0)
        if (services.isNotEmpty()) {
            return true
        }

        return false
    }

    fun init(context: Context): Boolean {
        appContext = context.applicationContext
        currentContextRef = WeakReference(context)
        
        // Dynamically assess if hardware scanner SDK service is on the device
        val sdkAvailable = isSdkAvailable(context)
        // This is recomputed on every call, even when the scanner is already initialized.
        isHardwareSdkConnected = sdkAvailable
        
        if (sdkAvailable) {
            Log.d("ScannerManager", "Scanner SDK service (com.huayusoft.barcodeadmin) is available on device.")
        } else {
            Log.w("ScannerManager", "Scanner SDK package/service NOT detected on device. Google Code Scanner fallback enabled.")
        }
        
        // Prevent multiple inits
        if (isInitialized && scanApi != null) {
            Log.d("ScannerManager", "Already initialized, powering on...")
            // A repeat call keeps the existing ScanApi and callback and only powers it on; the
            // tone is not reloaded on this path.
            scanApi?.powerOn()
            return sdkAvailable
        }

        Log.d("ScannerManager", "Initializing Global Scanner...")
        
        // Check if we need to deInit previous instance
        scanApi?.deInit()
        
        // Initialize settings from preferences (tone)
        val sessionManager = SessionManager(context)
        cachedTone = sessionManager.getScannerTone()

        scanApi = ScanApiFactory(1).createApi()
        
        val internalCallback = object : ScanApi.DecodeCallback {
            override fun onDecodeComplete(symbology: Int, length: Int, data: ByteArray, api: ScanApi) {
                // The bytes are decoded with the platform default charset, and symbology and
                // length are ignored. Results go through notifyScanResult, so hardware scans get
                // the same debounce, tone and listeners as camera scans.
                val barcode = String(data).trim()
                notifyScanResult(barcode)
            }

            override fun onEvent(event: Int, info: Int, data: ByteArray, api: ScanApi) {
                // Forward native events
                currentCallback?.onEvent(event, info, data, api)
            }
        }
        
        scanApi?.setDecodeCallback(internalCallback)
        scanApi?.init(context.applicationContext)
        scanApi?.powerOn()
        
        // Initialize SoundPool
        SoundPoolAudioClip.init(context.applicationContext)
        
        isInitialized = true
        return sdkAvailable
    }

    private var cachedTone = SessionManager.ScannerTone.BEEP

    /**
     * Passing null detaches the listener; notifyScanResult then only reaches onGlobalScan.
     */
    fun setCallback(callback: ScanApi.DecodeCallback?) {
        currentCallback = callback
    }

    /**
     * The receiver is registered as exported and returned so the caller can unregister it. Scan
     * results it receives go only to onScan, not through notifyScanResult.
     */
    fun registerScanButtonReceiver(context: Context, onScan: (String?, String?) -> Unit): BroadcastReceiver {
        val actionLeftDown = "com.android.key.left_scan"
        val actionRightDown = "com.android.key.right_scan"
        val actionLeftResult = "com.android.key.left_scan_result"
        val actionRightResult = "com.android.key.right_scan_result"

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                val action = intent?.action
                val status = intent?.getStringExtra("status")
                
                // Handle scan key press and release
                if (action == actionLeftDown || action == actionRightDown) {
                    if (status == "down") {
                        // A key press is reported as a null code, a release as the literal
                        // "RELEASED"; any other status value is dropped.
                        onScan(null, action) // DOWN
                    } else if (status == "up") {
                        onScan("RELEASED", action) // UP
                    }
                    return
                }
                
                // Handle scan result broadcasts
                if (action == actionLeftResult || action == actionRightResult) {
                    // The upper-case "DATA" extra wins over "data"; a result broadcast with
                    // neither is ignored.
                    val scanResult = intent?.getStringExtra("DATA") ?: intent?.getStringExtra("data")
                    if (scanResult != null) {
                        onScan(scanResult, action)
                    }
                }
            }
        }
        
        val filter = IntentFilter().apply {
            addAction(actionLeftDown)
            addAction(actionRightDown)
            addAction(actionLeftResult)
            addAction(actionRightResult)
        }
        
        androidx.core.content.ContextCompat.registerReceiver(
            context,
            receiver,
            filter,
            androidx.core.content.ContextCompat.RECEIVER_EXPORTED
        )
        return receiver
    }

    fun notifyScanResult(rawBarcode: String) {
        val barcode = rawBarcode.trim()
        if (barcode.isEmpty()) return

        val now = System.currentTimeMillis()
        // Debounce: ignore duplicate scan triggers within 150ms
        if (barcode == lastScannedData && (now - lastScannedTime < 150)) return
        lastScannedData = barcode
        lastScannedTime = now
        
        Log.d("ScannerManager", "Scan Result: $barcode")

        // Success tone
        (scanApi?.context ?: appContext)?.let { ctx ->
            Thread {
                SoundPoolAudioClip.playSelectedTone(ctx, cachedTone)
            }.start()
        }

        onGlobalScan?.invoke(barcode)

        // Forward to the DecodeCallback, with a placeholder API if none is set
        val apiToPass = scanApi ?: dummyScanApi
        // Symbology is always reported as 0, and the length is the trimmed string's length, not
        // its byte count.
        currentCallback?.onDecodeComplete(0, barcode.length, barcode.toByteArray(), apiToPass)
    }

    /**
     * Every overridden member does nothing, so listeners get a non-null api on camera scans before
     * init or after deInit.
     */
    private val dummyScanApi = object : ScanApi {
        override fun doScan() {}
        override fun cancelScan() {}
        override fun powerOn() {}
        override fun powerOff() {}
        override fun imageSave(enable: Boolean) {}
    }

    fun startGoogleCodeScanner(context: Context? = null) {
        if (context != null) {
            currentContextRef = WeakReference(context)
        }
        // The context comes from the argument, then the remembered weak reference, then the
        // application context; with none available the scan is abandoned.
        val ctx = context ?: currentContextRef?.get() ?: appContext ?: run {
            Log.e("ScannerManager", "Cannot start Google Code Scanner: Context is null")
            return
        }

        // Only synchronous throws from building or starting the client are caught here;
        // asynchronous failures reach the failure listener in startGmsScanSafely.
        try {
            startGmsScanSafely(ctx)
        } catch (t: Throwable) {
            Log.w("ScannerManager", "GMS Code Scanner not supported or unavailable (${t.message}), launching built-in CameraX + ZXing scanner.")
            startIntentBarcodeFallback(ctx)
        }
    }

    private fun startGmsScanSafely(ctx: Context) {
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
            .enableAutoZoom()
            .build()

        val scanner = GmsBarcodeScanning.getClient(ctx, options)
        scanner.startScan()
            .addOnSuccessListener { barcode ->
                val result = barcode.rawValue
                // A null or blank rawValue is logged and not forwarded.
                if (!result.isNullOrBlank()) {
                    Log.d("ScannerManager", "Google Code Scanner Success: $result")
                    notifyScanResult(result)
                } else {
                    Log.w("ScannerManager", "Google Code Scanner returned empty code")
                }
            }
            .addOnCanceledListener {
                // A user cancel does not open the fallback scanner; only a failure does.
                Log.d("ScannerManager", "Google Code Scanner canceled by user.")
            }
            .addOnFailureListener { e ->
                Log.e("ScannerManager", "GMS Code Scanner failed on startScan: ${e.message}, launching built-in CameraX + ZXing scanner.")
                startIntentBarcodeFallback(ctx)
            }
    }

    private fun startIntentBarcodeFallback(context: Context) {
        try {
            val intent = Intent(context, CameraScannerActivity::class.java)
            if (context is Activity) {
                context.startActivity(intent)
            } else {
                // Android requires this flag to start an activity from a non-Activity context such
                // as the application context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
            Log.d("ScannerManager", "Launched built-in non-GMS CameraX + ZXing barcode scanner activity.")
        } catch (e: Exception) {
            Log.e("ScannerManager", "CameraX barcode scanner activity failed to launch: ${e.message}", e)
            // When neither scanner can start, the user only sees this short Toast.
            android.widget.Toast.makeText(context, "Camera scanning unavailable on this device.", android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Skips the hardware check and always goes to the camera path.
     */
    fun forceCameraScan(context: Context? = null) {
        Log.d("ScannerManager", "Explicit Camera Scan requested.")
        startGoogleCodeScanner(context)
    }

    fun doScan(context: Context? = null) {
        if (context != null) {
            currentContextRef = WeakReference(context)
        }
        if (isHardwareSdkConnected) {
            scanApi?.powerOn()
            scanApi?.doScan()
        } else {
            Log.d("ScannerManager", "Hardware SDK not available. Triggering Google Code Scanner fallback...")
            // A null weak reference is fine here because startGoogleCodeScanner then falls back to
            // appContext.
            startGoogleCodeScanner(currentContextRef?.get())
        }
    }

    fun cancelScan() {
        scanApi?.cancelScan()
    }

    fun applySettings(sessionManager: SessionManager) {
        cachedTone = sessionManager.getScannerTone()
        // The tone name is lowercased, so BEEP is passed as "beep".
        scanApi?.setTone(cachedTone.name.lowercase())
    }

    fun powerOn() {
        scanApi?.powerOn()
    }

    /**
     * Only scanApi, appContext and isInitialized are reset. The callbacks, context reference, tone
     * and hardware flag stay, so a later doScan on the hardware path does nothing until init runs
     * again.
     */
    fun deInit() {
        Log.d("ScannerManager", "De-initializing Global Scanner...")
        scanApi?.deInit()
        scanApi = null
        appContext = null
        isInitialized = false
    }
}
