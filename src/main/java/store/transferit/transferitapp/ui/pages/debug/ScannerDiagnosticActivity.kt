/*
 * Exercises a barcode scanner backend by hand: onCreate builds a ScanApi from the factory and
 * registers the activity as its decode callback, the spinner swaps that API for another, and
 * doClick drives power and scanning from buttons. Each decode arrives in onDecodeComplete, which
 * can restart scanning, updates throughput figures and plays a sound. onResume re-initialises the
 * current API and raises music volume to maximum, while onPause de-initialises it and restores the
 * saved volume.
 */
package store.transferit.transferitapp.ui.pages.debug

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.StrictMode
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.util.Locale
import store.transferit.core.data.scanner.ScanApi
import store.transferit.core.data.scanner.ScanApiFactory
import store.transferit.core.data.scanner.SoundPoolAudioClip
import store.transferit.transferitapp.R

class ScannerDiagnosticActivity : Activity(), ScanApi.DecodeCallback {

    private lateinit var tvBarcode: TextView
    private lateinit var cbGetPicture: CheckBox
    private lateinit var cbRepeat: CheckBox
    private lateinit var viewBtn: Button
    private lateinit var spinner: Spinner
    private var scanApi: ScanApi? = null
    private var scanCount    = 0L
    private var scanStart    = 0L
    private var decodeStart  = 0L
    /**
     * Milliseconds between consecutive decodes; 1000 divided by it is shown as the per-second rate
     * of the last decode.
     */
    private var decodeCost: Double  = 1000.0
    private var repeat : Boolean    = true
    private val scanApiFactory      = ScanApiFactory(0)
    private  lateinit var audioManager: AudioManager
    private var oldVol : Int = 0
    private val imagePath : String = "/sdcard/temp/temp.png"

    companion object {
        fun getImageFileIntent(path: String): Intent {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val uri: Uri = Uri.fromFile(File(path))
            intent.setDataAndType(uri, "image/*")
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        tvBarcode = findViewById(R.id.tv_barcode)
        cbGetPicture = findViewById(R.id.ckb_get_pic)
        cbRepeat     = findViewById(R.id.ckb_repeat)
        viewBtn      = findViewById(R.id.btn_view_pic)
        spinner      = findViewById(R.id.spinner)

        scanApi = scanApiFactory.createApi(0)
        scanApi?.apply {
            setDecodeCallback(this@ScannerDiagnosticActivity)
            init(this@ScannerDiagnosticActivity)
        }

        cbGetPicture.setOnCheckedChangeListener { _, isChecked ->
            scanApi?.imageSave(isChecked)
        }
        cbRepeat.setOnCheckedChangeListener { _, isChecked ->
                repeat= isChecked
        }

        spinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                // set api
                scanApi?.deInit()
                // The spinner position selects the backend after the old API is de-initialised; a
                // null result leaves scanApi null, so doClick shows the not-implemented toast.
                scanApi = scanApiFactory.createApi(position)

                scanApi?.apply {
                    setDecodeCallback(this@ScannerDiagnosticActivity)
                    init(this@ScannerDiagnosticActivity)
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) { }
        }

        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    /**
     * Main scan click event handler
     * @param v Caller button
     */
    fun doClick(v: View) {
        val scanner = scanApi
        if (scanner == null) {
            Toast.makeText(this, "The selected API is not implemented yet!", Toast.LENGTH_SHORT).show()
            return
        }
        when (v.id) {
            R.id.btn_open_power -> {
                scanner.powerOn()
            }
            R.id.btn_close_power -> {
                scanner.powerOff()
            }
            R.id.btn_start_scan -> {
                // Power is switched on before every scan start, so the start button works without
                // pressing the power button first.
                scanner.powerOn()
                scanner.doScan()
                scanStart   = System.currentTimeMillis()
                // Resetting decodeStart to 0 makes the first decode of this run measure from
                // scanStart.
                scanCount   = 0
                decodeStart = 0
            }
            R.id.btn_stop_scan -> {
                scanner.cancelScan()
            }
            R.id.btn_view_pic -> {
                startActivity(getImageFileIntent(imagePath))
            }
        }
    }

    /**
     * Main scan information handler
     * @param symbology symbology type
     * @param length barcode actual length
     * @param data barcode absolute data
     * @param api scan action handler class
     */
    override fun onDecodeComplete(symbology: Int, length: Int, data: ByteArray, api: ScanApi) {
        // An empty decode returns before the rescan below, so no new scan is requested from here.
        if (length <= 0) return

        // With repeat on, the next scan is requested before the timing and display work runs.
        if (repeat) scanApi?.doScan()

        val currentDecode = System.currentTimeMillis()
        // Example: scanStart 1000 and a first decode at 1250 give decodeCost 250 (shown as 4.0)
        // and elapsed 0.25 s (1/0.25 = 4.000); a second decode at 1750 gives decodeCost 500 (2.0)
        // and elapsed 0.75 s (2/0.75 = 2.667).
        decodeCost = if (decodeStart == 0L) {
            (currentDecode - scanStart).toDouble()
        } else {
            (currentDecode - decodeStart).toDouble()
        }

        decodeStart = currentDecode
        // A zero gap would make 1000 / decodeCost infinite, so it is clamped to 1 ms.
        if (decodeCost == 0.0) decodeCost = 1.0

        var elapsedSeconds = (currentDecode - scanStart) / 1000.0
        if (elapsedSeconds <= 0.0) elapsedSeconds = 0.01

        scanCount++

        val barcode = String(data, Charsets.UTF_8)
        // Shows the barcode, then the count and elapsed seconds, then the rate from the last gap
        // and the average rate since Start.
        val display = String.format(
            Locale.US,
            "%s \n( %d | %.2fs ) %.1f/%.3f",
            barcode, scanCount, elapsedSeconds, 1000 / decodeCost, scanCount / elapsedSeconds
        )
        tvBarcode.text = display
        SoundPoolAudioClip.playSuccess(this)
    }

    override fun onEvent(event: Int, info: Int, data: ByteArray, api: ScanApi) {

    }

    override fun onResume() {
        super.onResume()
        // Re-registers and re-initialises because onPause de-initialises the API each time the
        // activity leaves the foreground.
        scanApi?.apply {
            setDecodeCallback(this@ScannerDiagnosticActivity)
            init(this@ScannerDiagnosticActivity)
        }
        oldVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Flag 0 changes the volume without showing the system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
    }

    override fun onPause() {
        super.onPause()
        scanApi?.deInit()
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,oldVol, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        SoundPoolAudioClip.releaseAll()
    }
}
