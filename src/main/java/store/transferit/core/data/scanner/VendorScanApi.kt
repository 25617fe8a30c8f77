package store.transferit.core.data.scanner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * What both ways of driving the vendor's scanner service share: the receiver for its result
 * broadcast (resultAction), the DecodeCallback it feeds, and the settings (image save, tone),
 * which the service only takes as broadcasts.
 */
abstract class VendorScanApi(private val resultAction: String) : ScanApi {
    final override var context: Context? = null
        private set
    private var callback: ScanApi.DecodeCallback? = null
    private var receiver: BroadcastReceiver? = null

    override fun setDecodeCallback(callback: ScanApi.DecodeCallback?) {
        this.callback = callback
    }

    /** Registers the result receiver; a second init replaces the first registration. */
    override fun init(context: Context) {
        deInit()
        val appContext = context.applicationContext
        this.context = appContext
        val resultReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                val data = readData(intent) ?: return
                callback?.onDecodeComplete(0, data.size, data, this@VendorScanApi)
            }
        }
        // Exported: the results come from the vendor's app.
        ContextCompat.registerReceiver(appContext, resultReceiver, IntentFilter(resultAction), ContextCompat.RECEIVER_EXPORTED)
        receiver = resultReceiver
    }

    override fun deInit() {
        val registered = receiver ?: return
        receiver = null
        try {
            context?.unregisterReceiver(registered)
        } catch (e: IllegalArgumentException) {
            Log.w("VendorScanApi", "Result receiver was not registered: ${e.message}")
        }
    }

    override fun imageSave(enable: Boolean) {
        broadcast(Intent(ScanConstants.ACTION_SAVE_IMG).putExtra(ScanConstants.EXTRA_SAVE_IMG_ENABLE, enable))
    }

    override fun setTone(tone: String) {
        broadcast(Intent(ScanConstants.ACTION_SET_CONFIG).putExtra(ScanConstants.EXTRA_SOUND_TYPE, tone))
    }

    /** Sends the intent as a broadcast to the vendor's package; nothing is sent before init. */
    protected fun broadcast(intent: Intent) {
        val ctx = context ?: run {
            Log.w("VendorScanApi", "Not initialised, ${intent.action} not sent")
            return
        }
        ctx.sendBroadcast(intent.setPackage(ScanConstants.SERVICE_PACKAGE))
    }

    /** The first non-empty extra of ALL_DATA_EXTRAS, in that order, as text or bytes. */
    private fun readData(intent: Intent): ByteArray? {
        val extras = intent.extras ?: return null
        for (key in ScanConstants.ALL_DATA_EXTRAS) {
            @Suppress("DEPRECATION")
            val data = when (val value = extras.get(key)) {
                is String -> value.toByteArray(Charsets.UTF_8)
                is ByteArray -> value
                else -> null
            }
            if (data != null && data.isNotEmpty()) return data
        }
        return null
    }
}
